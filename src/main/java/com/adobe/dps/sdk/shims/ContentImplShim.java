/*
 * Base shim for content models: it turns a ContentImpl into a Bundle of its shared state and lets
 * remote listeners bind to a content item by IPC id. A subclass resolves the id to an object
 * through getContent. bind then stores, per IPC id and listener id, a binding whose bind()
 * attaches a handler to the content's change signal and forwards each PropertyChange as its own
 * update bundle. unbind detaches that handler and drops the entry, and both run synchronized on
 * the shim.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;
import android.os.RemoteException;

import com.adobe.dps.sdk.BundleUtils;
import com.adobe.dps.sdk.IBindingListener;
import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.ContentImpl;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;

import java.util.HashMap;
import java.util.List;

public abstract class ContentImplShim<T extends ContentImpl<T>> implements SdkShim<T> {

   /**
    * IPC id to listener id to binding; entries are added by bind and removed by unbind, and an
    * inner map survives after its last listener leaves.
    */
   private HashMap<String, HashMap<String, IpcBinding<T>>> _bindingMap;
   /**
    * Shared with subclasses for building queries, issuing IPC ids and finding sibling shims by
    * name.
    */
   protected ViewerSdkService.SdkBinder _binder;

   public ContentImplShim(ViewerSdkService.SdkBinder binder) {
      _binder = binder;
      _bindingMap = new HashMap<String, HashMap<String,IpcBinding<T>>>();
   }

   /**
    * A null return makes bind answer SUCCESS false without registering a binding.
    */
   protected abstract T getContent(String ipc_id);

   @Override
   public synchronized Bundle bind(final String ipc_id, final IBindingListener listener) {
      final T content = getContent(ipc_id);
      Bundle result = new Bundle();
      if (content != null) {
         // create the binding
         IpcBinding<T> binding = new IpcBinding<T>(content, listener) {
            private Signal.Handler<List<PropertyChange<T>>> _changeHandler;

            @Override
            public void bind() {
               _changeHandler = new Signal.Handler<List<PropertyChange<T>>>() {

                  @Override
                  public void onDispatch(List<PropertyChange<T>> object) {
                     // One update is sent per change in the dispatched list, so a signal carrying
                     // three changes yields three onUpdate calls.
                     for (PropertyChange<T> change : object) {
                        Bundle b = new Bundle();
                        BundleUtils.propertyChangeToBundle(change, b, _binder);
                        // Put the ipc id on the bundle
                        b.putString("IPC_ID", getIpcId());
                        try {
                           // A failed call is logged and the loop goes on, so later changes in the
                           // same list are still attempted.
                           _listener.onUpdate(b);
                        } catch (RemoteException e) {
                           DpsLog.e(DpsLogCategory.SDK, e, "Failed to send a change to a Bound listener");
                        }
                     }
                  }

               };
               content.getChangedSignal().add(_changeHandler);
            }

            @Override
            public void unbind() {
               content.getChangedSignal().remove(_changeHandler);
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
            // getId is a remote call; if it throws, the reply is SUCCESS false while the inner map
            // created above stays. Binding the same listener id twice overwrites the earlier
            // binding.
            map.put(listener.getId(), binding);
            result.putBoolean("SUCCESS", true);
            result.putBundle("RESULT", objectToBundle(content));
         } catch(RemoteException e) {
            DpsLog.e(DpsLogCategory.SDK, e, "Failed to obtain unique identifier for listener");
            result.putBoolean("SUCCESS", false);
         }
      } else {
         result.putBoolean("SUCCESS", false);
      }
      return result;
   }

   @Override
   public synchronized Bundle unbind(String ipc_id, IBindingListener listener) {
      Bundle result = null;
      HashMap<String, IpcBinding<T>> map = _bindingMap.get(ipc_id);
      if (map != null) {
         try {
            IpcBinding<T> binding = map.get(listener.getId());
            if (binding != null) {
               binding.unbind();
               map.remove(listener.getId());
               result = new Bundle();
               result.putBoolean("SUCCESS", true);
            }
         } catch (RemoteException e) {
            // A failed id lookup sets SUCCESS false here directly; the null check below covers a
            // missing map or binding.
            DpsLog.e(DpsLogCategory.SDK, e, "Failed to obtain unique identifier for listener");
            result = new Bundle();
            result.putBoolean("SUCCESS", false);
         }
      }
      if (result == null) {
         result = new Bundle();
         result.putBoolean("SUCCESS", false);
      }
      return result;
   }

   @Override
   public synchronized Bundle objectToBundle(T input) {
      Bundle result = new Bundle();
      // TYPE carries the runtime simple class name, so a subclass instance reports its own name
      // rather than ContentImpl.
      result.putString("TYPE", input.getClass().getSimpleName());
      result.putBoolean("canArchive", input.canArchive());
      result.putBoolean("canDownload", input.canDownload());
      result.putBoolean("canUpdate", input.canUpdate());
      result.putInt("currentServerVersion", input.getCurrentServerVersion());
      if (input.getCurrentStateChangingOperation() != null) {
         // The shim is looked up by the operation's simple class name; for example a FolioDownload
         // operation is matched by the string FolioDownload, which FolioDownloadShim.getName also
         // returns.
         SdkShim shim = _binder.getShim(input.getCurrentStateChangingOperation().getClass().getSimpleName());
         if (shim != null) {
            result.putBundle("currentStateChangingOperation", shim.objectToBundle(input.getCurrentStateChangingOperation()));
         } else {
            // With no shim for that class, the generic OperationShim serializes the operation and
            // TYPE is replaced with OperationShim's name.
            Bundle op_bundle = ((SdkShim)_binder.getShim(OperationShim.getName())).objectToBundle(input.getCurrentStateChangingOperation());
            op_bundle.putString("TYPE", OperationShim.getName());
            result.putBundle("currentStateChangingOperation", op_bundle);
         }
      }
      result.putInt("installedVersion", input.getInstalledVersion());
      result.putBoolean("isInstalled", input.isInstalled());
      result.putString("localStorageId", input.getLocalStorageId());
      // getRoot must not be null here; localRoot is its absolute path.
      result.putString("localRoot", input.getRoot().getAbsolutePath());
      return result;
   }
}
