package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.adobe.dps.sdk.shims.FolioArchiveShim;
import com.adobe.dps.sdk.shims.FolioDownloadShim;
import com.adobe.dps.sdk.shims.FolioShim;
import com.adobe.dps.sdk.shims.FolioUpdateShim;
import com.adobe.dps.sdk.shims.GlobalActionShim;
import com.adobe.dps.sdk.shims.LibraryUpdateShim;
import com.adobe.dps.sdk.shims.OperationShim;
import com.adobe.dps.sdk.shims.RegisterReceiptShim;
import com.adobe.dps.sdk.shims.SdkShim;
import com.adobe.dps.sdk.shims.SignInShim;
import com.adobe.dps.sdk.shims.SignOutShim;
import com.adobe.dps.sdk.shims.ThrowableShim;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The core service which handles Bound and Unbound requests from clients. All 
 * remote communications are routed through an instance of this service. 
 */

public class ViewerSdkService extends Service {
	
	/**
	 * This inner class implements the Binder contract for the AIDL file. 
	 * It does so by having Shim classes which each implement appropriate 
	 * bits of functionality. The SdkBinder acts purely as an interaction
	 * controller.
	 */
	public static class SdkBinder extends IAdobeViewer.Stub {
		
		@Inject BackgroundExecutor _executor;
		@Inject SettingsService _settingsService;
		@Inject LibraryModel _libraryModel;
		
		/**
		 * _ipcIdMap is keyed by generated GUIDs plus "global" and routes bind, unbind and action.
		 * _shimMap is keyed by shim name and serves query and getShim.
		 */
		private HashMap<String, SdkShim<?>> _ipcIdMap;	
		private HashMap<String, SdkShim<?>> _shimMap;
		
		private Service _service;
		
		public SdkBinder ( Service service ) {
			_ipcIdMap = new HashMap<String, SdkShim<?>>();
			_shimMap = new HashMap<String, SdkShim<?>>();
			_service = service;
			
			// Injection must happen before the shims are built, because GlobalActionShim and
			// LibraryUpdateShim receive _libraryModel and _settingsService.
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_shimMap.put(GlobalActionShim.getName(), new GlobalActionShim(this, _libraryModel, _settingsService));
			_shimMap.put(FolioShim.getName(), new FolioShim(this));
			_shimMap.put(OperationShim.getName(), new OperationShim<>(this));
			_shimMap.put(FolioDownloadShim.getName(), new FolioDownloadShim(this));
			_shimMap.put(FolioUpdateShim.getName(), new FolioUpdateShim(this));
			_shimMap.put(FolioArchiveShim.getName(), new FolioArchiveShim(this));
			_shimMap.put(RegisterReceiptShim.getName(), new RegisterReceiptShim(this));
			_shimMap.put(LibraryUpdateShim.getName(), new LibraryUpdateShim(this, _libraryModel));
			_shimMap.put(SignInShim.getName(), new SignInShim(this));
			_shimMap.put(SignOutShim.getName(), new SignOutShim(this));
			_shimMap.put(ThrowableShim.getName(), new ThrowableShim());
			
			// "global" is a fixed ID that lets a client reach the global shim before it has been
			// handed any GUID.
			_ipcIdMap.put("global", _shimMap.get(GlobalActionShim.getName()));
		}

		@Override
		public Bundle initialize(Bundle data) throws RemoteException {
			// The client version is only logged.
			if ( data != null && data.containsKey("VERSION"))
  			  DpsLog.i(DpsLogCategory.SDK,"Connected to SDK Client Version: " + data.getInt("VERSION"));			
			
			// Just return the current version to the client.
			Bundle result = new Bundle();
			// This is the protocol version reported to clients. The client's own version is never
			// checked.
			result.putInt("VERSION", 3);
			
			return result;
		}

		@Override
		public Bundle query(String table, Bundle query) throws RemoteException {
			// Queries are routed by shim name, not by IPC ID. An unknown name returns SUCCESS
			// false instead of throwing.
			SdkShim shim = _shimMap.get(table);
			if ( shim != null ) { return shim.query(query); }
			
			Bundle result = new Bundle();
			result.putBoolean("SUCCESS", false);
			
			return result;
		}

		@Override
		public Bundle bind(String targetGuid, IBindingListener listener) throws RemoteException {
			SdkShim shim;
			
			// Blocking in sync avoids clobbering of the collection from concurrent bind/unbinding.
			synchronized(this) { shim = _ipcIdMap.get(targetGuid); }
			
			// The shim is called outside the lock, so a slow shim call does not block lookups from
			// other calls.
			if ( shim != null ) { return shim.bind(targetGuid, listener); }
			else {
				Bundle result = new Bundle();
				result.putBoolean("SUCCESS", false);
				
				return result;
			}
		}

		@Override
		public Bundle unbind(String targetGuid, IBindingListener listener) throws RemoteException {
			SdkShim shim;
			
			// Blocking in sync avoids clobbering of the collection from concurrent bind/unbinding.
			synchronized(this) { shim = _ipcIdMap.get(targetGuid); }
			
			if ( shim != null ) { return shim.unbind(targetGuid, listener); }
			else {
				Bundle result = new Bundle();
				result.putBoolean("SUCCESS", false);
				
				return result;
			}
		}

		@Override
		public Bundle action(String targetGuid, String action, Bundle parameters)
				throws RemoteException {
			SdkShim shim;
			
			// Blocking in sync avoids clobbering of the collection from concurrent bind/unbinding.
			synchronized(this) { shim = _ipcIdMap.get(targetGuid); }
			
			if ( shim != null ) { return shim.action(targetGuid, action, parameters); }
			else {
				Bundle result = new Bundle();
				result.putBoolean("SUCCESS", false);
				
				return result;
			}
		
		}

		/**
		 * Mapping tool to keep track of managed shims. Binding and action requests are passed 
		 * through this map.
		 * @param shim The shim to be mapped.
		 * @return The generated mapping Guid
		 */
		public synchronized String getIpcId(SdkShim<?> shim) {
			// Each call creates a fresh random ID, so registering the same shim twice gives two
			// IDs. No entry is ever removed from this map.
			String guid = UUID.randomUUID().toString();
			_ipcIdMap.put(guid, shim);
			
			return guid;
		}
		
		/**
		 * Returns null for an unknown name; BundleUtils relies on this to fall back to the
		 * operation shim.
		 */
		public SdkShim<?> getShim(String name) {
			return _shimMap.get(name);
		}
		
		public <T,ID> QueryBuilder<T,ID> createQueryBuilder(Dao<T, ID> dao, Bundle bundle) throws SQLException {
			return BundleUtils.createQueryBuilder(dao, bundle);
		}
		
		public Service getService() { return _service; }
	}
	
	@Inject NetworkUtils _networkUtils;
	
	public ViewerSdkService() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each call starts network monitoring and creates a new binder with its own shim
		// instances.
		_networkUtils.monitorNetworkState();
		DpsLog.i(DpsLogCategory.SDK,"Bound to new client.");
		
		return new SdkBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		_networkUtils.stopMonitoringNetworkState();
		DpsLog.i(DpsLogCategory.SDK,"Unbound from all clients.");
		
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	
	@Override
	public void onDestroy() {
		DpsLog.i(DpsLogCategory.SDK,"Service destroyed.");
	}
}
