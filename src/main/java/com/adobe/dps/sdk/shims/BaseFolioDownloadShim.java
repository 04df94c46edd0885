/*
 * Serves a download-style operation over the SDK binder. query runs a query built from the
 * client's packet against the DAO a subclass supplies, and objectToBundle adds a progress bundle
 * to what OperationShim produces. bind and unbind keep, per IPC id and per listener id, a binding
 * that forwards each progress signal of the operation to the remote listener as a "progress"
 * property update. Every method that touches the binding map is synchronized, so bind and unbind
 * on one shim run one at a time.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;
import android.os.RemoteException;

import com.adobe.dps.sdk.IBindingListener;
import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.BaseFolioDownload;
import com.adobe.symp15.library.operation.FolioDownloadProgress;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseFolioDownloadShim<T extends BaseFolioDownload<T>> extends OperationShim<T> {

   /**
    * Two-level map from IPC id to a map from the listener's own id (listener.getId()) to its
    * binding; inner maps are created on first bind and left in place when they become empty.
    */
   private HashMap<String, HashMap<String, IpcBinding<T>>> _bindingMap;

   public BaseFolioDownloadShim(ViewerSdkService.SdkBinder binder) {
      super(binder);
      _bindingMap = new HashMap<String, HashMap<String,IpcBinding<T>>>();
   }

   /**
    * Supplies the table that query reads; a SQLException thrown here is caught by query and
    * reported as SUCCESS false.
    */
   public abstract Dao<T, String> getInternalDao() throws SQLException;

   @Override
   public Bundle query(Bundle query_packet) {
      Bundle result = new Bundle();
      try {
         QueryBuilder<T, String> qb = _binder.createQueryBuilder(getInternalDao(), query_packet);
         DpsLog.v(DpsLogCategory.SDK, "Query: %s", qb.prepareStatementString());
         List<T> mappings = qb.query();
         result.putBoolean("SUCCESS", true);
         // An empty match still answers SUCCESS true but carries no RESULTS key, so callers must
         // treat a missing list as zero rows.
         if (mappings.size() > 0) {
            ArrayList<Bundle> b = new ArrayList<Bundle>(mappings.size());
            for (T m : mappings) {
               b.add(objectToBundle(m));
            }
            result.putParcelableArrayList("RESULTS", b);
         }
      } catch (SQLException e) {
         DpsLog.e(DpsLogCategory.SDK, e, "Query request failed");
         result.putBoolean("SUCCESS", false);
      }
      return result;
   }

   @Override
   public synchronized Bundle bind(final String ipc_id, final IBindingListener listener) {
      // getByIpcId is inherited; when it returns null nothing is registered and the reply is
      // SUCCESS false.
      final T object = getByIpcId(ipc_id);
      Bundle result;
      if (object != null) {
         // create the binding
         result = new Bundle();
         super.bind(ipc_id, listener);
         IpcBinding<T> binding = new IpcBinding<T>(object, listener) {
            private Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler;

            @Override
            public void bind() {
               // The handler is kept in a field because unbind must pass the very same instance to
               // remove.
               _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

                  @Override
                  public void onDispatch(Operation<FolioDownloadProgress> object) {
                     Bundle b = new Bundle();
                     b.putString("IPC_ID", getIpcId());
                     b.putString("PROPERTY_NAME", "progress");
                     // NEW_VALUE is null when the operation has no progress object yet, since
                     // progressToBundle returns null then.
                     b.putBundle("NEW_VALUE", progressToBundle(object.getProgress()));
                     try {
                        // A failed remote call is only logged, so the listener stays attached
                        // until unbind is called for it.
                        _listener.onUpdate(b);
                     } catch (RemoteException e) {
                        DpsLog.e(DpsLogCategory.SDK, e, "Failed to send binding update to listener");
                     }
                  }

               };
               object.getProgressSignal().add(_progressHandler);
            }

            @Override
            public void unbind() {
               object.getProgressSignal().remove(_progressHandler);
            }

            public String getIpcId() {
               return ipc_id;
            }
         };
         HashMap<String, IpcBinding<T>> map = _bindingMap.get(ipc_id);
         if (map == null) {
            map = new HashMap<String, IpcBinding<T>>();
            _bindingMap.put(ipc_id, map);
         }
         try {
            // A second bind with the same listener id replaces the stored binding. getId is a
            // remote call; if it throws, the partly filled result is dropped and only SUCCESS
            // false is returned.
            map.put(listener.getId(), binding);
            result.putBoolean("SUCCESS", true);
            result.putBundle("RESULT", objectToBundle(object));
         } catch(RemoteException e) {
            DpsLog.e(DpsLogCategory.SDK, e, "Failed to obtain unique identifier for listener");
            result = new Bundle();
            result.putBoolean("SUCCESS", false);
         }
      } else {
         result = new Bundle();
         result.putBoolean("SUCCESS", false);
      }
      return result;
   }

   @Override
   public synchronized Bundle unbind(String ipc_id, IBindingListener listener) {
      // The base class is told first, whether or not this shim holds a binding for the pair.
      super.unbind(ipc_id, listener);
      HashMap<String, IpcBinding<T>> map = _bindingMap.get(ipc_id);
      Bundle result = null;
      if (map != null) {
         try {
            IpcBinding<T> binding = map.get(listener.getId());
            if (binding != null) {
               // Detaching the progress handler before dropping the entry stops further updates to
               // this listener.
               binding.unbind();
               map.remove(listener.getId());
               result = new Bundle();
               result.putBoolean("SUCCESS", true);
            }
         } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.SDK, e, "Failed to obtain unique identifier for listener");
         }
      }
      // Reached with no result when the id has no map, the listener has no binding or its id
      // lookup throws; all of these answer SUCCESS false.
      if (result == null) {
         result = new Bundle();
         result.putBoolean("SUCCESS", false);
      }
      return result;
   }

   @Override
   public Bundle action(String ipc_id, String action, Bundle data) {
      // none of our actions
      return super.action(ipc_id, action, data);
   }

   
   @Override
   public synchronized Bundle objectToBundle(T input) {
      Bundle result = super.objectToBundle(input);
      // The progress key holds null when the operation reports no progress.
      result.putBundle("progress", progressToBundle(input.getProgress()));
      return result;
   }
   
   private Bundle progressToBundle(FolioDownloadProgress progress) {
      Bundle result = null;
      if (progress != null) {
         result = new Bundle();
         result.putLong("downloadedBytes", progress.getBytesDownloaded());
         result.putLong("extractedBytes", progress.getBytesExtracted());
         // state is sent as its toString text; the four byte counts are copied as longs.
         result.putString("state", progress.getState().toString());
         result.putLong("totalBytes", progress.getTotalBytes());
         result.putLong("validatedBytes", progress.getBytesValidated());
      }
      return result;
   }
   
   
}
