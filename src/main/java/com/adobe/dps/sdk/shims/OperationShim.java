/*
 * Serves operations over IPC. objectToBundle gives each operation an IPC id, records it in a
 * weakly held id map and writes the operation's fields into a bundle. bind and unbind look an
 * operation up by that id to attach or remove a state-change listener, and action forwards pause,
 * resume, cancel and suspend. The base query gathers results from five sub-shims taken from the
 * binder. The maps are instance fields, so an id is only known to the shim instance that created
 * it.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;
import android.os.RemoteException;

import com.adobe.dps.sdk.IBindingListener;
import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationState;
import com.adobe.symp15.signal.Signal;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OperationShim<T extends Operation> implements SdkShim<T> {

	/**
	 * IPC id, then listener id, then binding: one operation can have several listeners, and each
	 * listener holds at most one binding per operation.
	 */
	private HashMap<String, HashMap<String, IpcBinding<T>>> _bindingMap = new HashMap<String, HashMap<String, IpcBinding<T>>>();
	/**
	 * Records which sub-shim returned each IPC id during query.
	 */
	private HashMap<String, SdkShim<?>> _ipcShimMap = new HashMap<String, SdkShim<?>>();
	/**
	 * Values are weak references, so keeping an id here does not keep the operation alive; once
	 * the operation is collected, lookups by that id return null.
	 */
	protected BiMap<String, WeakReference<T>> _ipcIdMap = HashBiMap.create();
	protected final ViewerSdkService.SdkBinder _binder;
	
	public static String getName() {
		return "Operation";
	}
	
	public OperationShim(ViewerSdkService.SdkBinder binder) {
		_binder = binder;
	}

	/**
	 * SUCCESS is true if any sub-query succeeded. RESULTS then joins the results in a fixed order:
	 * download, update, archive, library update, sign-in. For example, if only the library update
	 * shim succeeds and no update is running, the answer is SUCCESS true with an empty list.
	 */
	public Bundle query(Bundle params) {
		ArrayList<Bundle> resultList = new ArrayList<Bundle>();
		
		FolioDownloadShim folioDownloadShim = (FolioDownloadShim)_binder.getShim(FolioDownloadShim.getName());
		FolioUpdateShim folioUpdateShim = (FolioUpdateShim)_binder.getShim(FolioUpdateShim.getName());
		FolioArchiveShim folioArchiveShim = (FolioArchiveShim)_binder.getShim(FolioArchiveShim.getName());
		LibraryUpdateShim libraryUpdateShim = (LibraryUpdateShim)_binder.getShim(LibraryUpdateShim.getName());
        SignInShim signInShim = (SignInShim)_binder.getShim(SignInShim.getName());

		boolean querySuccess = false;
		// |= is used rather than || so that every sub-query still runs after one of them succeeds.
		querySuccess |= handleSubQuery(folioDownloadShim, params, resultList);
		querySuccess |= handleSubQuery(folioUpdateShim, params, resultList);
		querySuccess |= handleSubQuery(folioArchiveShim, params, resultList);
		querySuccess |= handleSubQuery(libraryUpdateShim, params, resultList);
        querySuccess |= handleSubQuery(signInShim, params, resultList);
		
		Bundle bundle = new Bundle();
		if(querySuccess) {
			bundle.putBoolean("SUCCESS", true);
			bundle.putParcelableArrayList("RESULTS", resultList);
		} else {
			bundle.putBoolean("SUCCESS", false);
		}
		
		return bundle;
	}

	/**
	 * A sub-shim reporting SUCCESS counts as successful even if RESULTS is missing or empty; each
	 * result's IPC_ID is recorded against that shim before the result is added.
	 */
	private boolean handleSubQuery(SdkShim<?> shim, Bundle params, ArrayList<Bundle> resultList) {
		Bundle bundle = shim.query(params);
		
		boolean querySuccess = false;
		if(bundle.getBoolean("SUCCESS")) {
			ArrayList<Bundle> bundleList = bundle.getParcelableArrayList("RESULTS");
			if(bundleList != null && bundleList.size() > 0) {
				for(Bundle resultBundle : bundleList) {
					String ipcId = resultBundle.getString("IPC_ID");
					_ipcShimMap.put(ipcId, shim);
					resultList.add(resultBundle);
				}
			}
			querySuccess = true;
		}
		
		return querySuccess;
	}
	
	/**
	 * Fails when the id is unknown or its operation has been collected. Otherwise the new binding
	 * subscribes to the operation's state signal while it is being constructed, and it is stored
	 * under the listener's id. RESULT gives the caller the operation's current snapshot. The
	 * method is synchronized with unbind and objectToBundle on this shim.
	 */
	public synchronized Bundle bind(final String ipc_id, IBindingListener listener) {
		Bundle bundle;
		
		T operation = getByIpcId(ipc_id);
		
		if(operation == null) {
			bundle = new Bundle();
			bundle.putBoolean("SUCCESS", false);
		} else {
			// Create binding
			final IpcBinding<T> binding = new IpcBinding<T>(operation, listener) {
				private Signal.Handler<Operation<?>> _stateChangeHandler;
				
				public void bind() {
					_stateChangeHandler = new Signal.Handler<Operation<?>>() {
						// Every state change sends a "state" update. A FAILED state first sends an
						// "exception" update with the serialized throwable, so the listener
						// receives the error before the state.
						public void onDispatch(Operation<?> operation) {
							if(operation.getState().equals(OperationState.FAILED)) {
								Bundle bundle = new Bundle();
								ThrowableShim shim = (ThrowableShim)_binder.getShim(ThrowableShim.getName());
								bundle.putString("IPC_ID", getIpcId());
								bundle.putString("PROPERTY_NAME", "exception");
								bundle.putBundle("NEW_VALUE", shim.objectToBundle(operation.getThrowable()));
								try {
									_listener.onUpdate(bundle);
								} catch (RemoteException e) {
									// A RemoteException from the listener is only logged, and the
									// handler stays subscribed.
									DpsLog.e(DpsLogCategory.SDK, e, "Failed to send binding update to listener");
								}
							}
							
							Bundle bundle = new Bundle();
							bundle.putString("IPC_ID", getIpcId());
							bundle.putString("PROPERTY_NAME", "state");
							bundle.putString("NEW_VALUE", operation.getState().name());
							try {
								_listener.onUpdate(bundle);
							} catch (RemoteException e) {
								DpsLog.e(DpsLogCategory.SDK, e, "Failed to send binding update to listener");
							}
						}
					};
					_object.getStateChangeSignal().add(_stateChangeHandler);
				}
				
				public void unbind() {
					_object.getStateChangeSignal().remove(_stateChangeHandler);
				}

				public String getIpcId() {
					return ipc_id;
				}
			};
			
			// Map the binding
			HashMap<String, IpcBinding<T>> listeners = _bindingMap.get(ipc_id);
			if(listeners == null) {
				listeners = new HashMap<String, IpcBinding<T>>();
				_bindingMap.put(ipc_id, listeners);
			}
			try {
				listeners.put(listener.getId(), binding);
				
				// Create a bundle
				bundle = new Bundle();
				bundle.putBoolean("SUCCESS", true);
				bundle.putBundle("RESULT", objectToBundle(operation));
			} catch (RemoteException e) {
				DpsLog.e(DpsLogCategory.SDK, e, "Failed to obtain unique identifier for listener");
				bundle = new Bundle();
				bundle.putBoolean("SUCCESS", false);
			}
		}
		
		return bundle;
	}

	/**
	 * Removes the state handler before dropping the binding. SUCCESS is false when this id and
	 * listener have no binding, or when the listener's id cannot be read.
	 */
	public synchronized Bundle unbind(String ipc_id, IBindingListener listener) {
		Bundle bundle;
		
		HashMap<String, IpcBinding<T>> listeners = _bindingMap.get(ipc_id);
		
		if(listeners != null) {
			try {
				IpcBinding<T> binding = listeners.get(listener.getId());
				if(binding != null) {
					binding.unbind();
					listeners.remove(listener.getId());
					bundle = new Bundle();
					bundle.putBoolean("SUCCESS", true);
					return bundle;
				}
			} catch (RemoteException e) {
				DpsLog.e(DpsLogCategory.SDK, e, "Failed to obtain unique identifier for listener");
			}
		}
		
		bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		
		return bundle;
	}

	/**
	 * An id whose operation is unknown or collected, or an unknown action name, gives false;
	 * otherwise SUCCESS is the boolean returned by the operation method.
	 */
	public Bundle action(String ipc_id, String name, Bundle params) {
		Bundle bundle = new Bundle();
		
		T operation = getByIpcId(ipc_id);
		
		if(operation != null) {
			if(name.equals("pause")) {
				bundle.putBoolean("SUCCESS", operation.pause());
			} else if(name.equals("resume")) {
				bundle.putBoolean("SUCCESS", operation.resume());
			} else if(name.equals("cancel")) {
				bundle.putBoolean("SUCCESS", operation.cancel());
			} else if(name.equals("suspend")) {
				bundle.putBoolean("SUCCESS", operation.suspend());
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
		} else {
			bundle.putBoolean("SUCCESS", false);
		}
		
		return bundle;
	}

	/**
	 * The id map is searched by referent identity, so an operation keeps its IPC id while its
	 * entry lives; only an operation not found gets a new id from the binder. The search is linear
	 * in the number of ids issued.
	 */
	public synchronized Bundle objectToBundle(T operation) {
		Bundle bundle = new Bundle();
		
		// handle ipcId mapping; values are weak references, so compare their referents
		String existingIpcId = null;
		for(Map.Entry<String, WeakReference<T>> entry : _ipcIdMap.entrySet()) {
			if(entry.getValue().get() == operation) {
				existingIpcId = entry.getKey();
				break;
			}
		}
		if(existingIpcId != null) {
			bundle.putString("IPC_ID", existingIpcId);
		} else {
			String ipcId = _binder.getIpcId(this);
			_ipcIdMap.put(ipcId, new WeakReference<T>(operation));
			bundle.putString("IPC_ID", ipcId);
		}
	
		// TYPE is the runtime class's simple name, so a SignIn instance gives "SignIn", which lets
		// the client tell kinds of operation apart.
		bundle.putString("TYPE", operation.getClass().getSimpleName());
		bundle.putString("id", operation.getId());
		bundle.putString("state", operation.getState().name());
		bundle.putBoolean("isStateChanging", operation.isStateChanging());
		bundle.putBoolean("isCancelable", operation.isCancelable());
		bundle.putBoolean("isPausable", operation.isPausable());
		bundle.putBoolean("isDeterminate", operation.isDeterminate());
		bundle.putBoolean("isFailureTerminal", operation.isFailureTerminal());
		
		Throwable throwable = operation.getThrowable();
		// exception is added only when the operation holds a throwable; ThrowableShim returns null
		// for anything but a ViewerException, and that null is stored under the key.
		if(throwable != null) {
			ThrowableShim shim = (ThrowableShim)_binder.getShim(ThrowableShim.getName());
			bundle.putBundle("exception", shim.objectToBundle(throwable));
		}
		
		return bundle;
	}
	
	/**
	 * Returns null for an unknown id, or for an id whose operation has been garbage collected.
	 */
	protected synchronized T getByIpcId(String ipcId) {
		WeakReference<T> operationWeakRef = _ipcIdMap.get(ipcId);
		T operation = operationWeakRef != null ? operationWeakRef.get() : null;
		return operation;
	}
}
