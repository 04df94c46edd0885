/*
 * Exposes Folio content to SDK clients. Each folio handed out through objectToBundle gets an IPC
 * id that maps weakly back to the object, and later bind, action and bundleToObject calls find the
 * folio again through that id. action starts a download, update, archive or receipt registration,
 * blocks until the operation object is available and returns it serialized by that operation's own
 * shim. Property changes reach bound listeners through ContentImplShim, which calls getContent
 * here.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.FolioArchive;
import com.adobe.symp15.library.operation.FolioDownload;
import com.adobe.symp15.library.operation.FolioUpdate;
import com.adobe.symp15.library.operation.RegisterReceipt;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.purchasing.Receipt;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class FolioShim extends ContentImplShim<Folio> {

   public static String getName() {
      return "Folio";
   }

   /**
    * IPC id to a weak reference, so a mapping does not keep its folio alive; once the folio is
    * collected its id stays in the map but resolves to null. Each WeakReference is a new object
    * compared by identity, so the BiMap's unique-value rule never rejects one.
    */
   BiMap<String, WeakReference<Folio>>    _ipcIdMap;

   public FolioShim(ViewerSdkService.SdkBinder binder) {
      super(binder);
      _ipcIdMap = HashBiMap.create();
   }

   @Override
   public Bundle query(Bundle query_packet) {
      Bundle result = new Bundle();
      try {
         QueryBuilder<Folio, String> qb = _binder.createQueryBuilder(Folio.getDao(), query_packet);
         DpsLog.v(DpsLogCategory.SDK, "Query: %s", qb.prepareStatementString());
         List<Folio> mappings = qb.query();
         result.putBoolean("SUCCESS", true);
         // Every returned folio passes through objectToBundle, so a query is where folios first
         // get their IPC ids.
         if (mappings.size() > 0) {
            ArrayList<Bundle> b = new ArrayList<Bundle>(mappings.size());
            for (Folio m : mappings) {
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
   public Bundle action(String ipc_id, String action, Bundle data) {
      Bundle result = new Bundle();
      Folio object = getByIpcId(ipc_id);
      // An unknown or collected id, or an unrecognised action name, gives SUCCESS false.
      if (object != null) {
         if (action.equals("download")) {
            FutureTask<FolioDownload> future = object.download();
            FolioDownload fd = null;
            try {
               // get() blocks the calling thread until the task finishes; an interrupt or a failed
               // task leaves fd null and so yields SUCCESS false.
               fd = future.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            if (fd != null) {
               result.putBoolean("SUCCESS", true);
               // The cast expects the shim found under FolioDownload's name to be a
               // FolioDownloadShim, so the result bundle includes download progress.
               result.putBundle("RESULT", ((FolioDownloadShim)_binder.getShim(FolioDownloadShim.getName())).objectToBundle(fd));
            } else {
               result.putBoolean("SUCCESS", false);
            }
         } else if (action.equals("update")) {
            FutureTask<FolioUpdate> future = object.update();
            FolioUpdate fu = null;
            try {
               fu = future.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            if (fu != null) {
               result.putBoolean("SUCCESS", true);
               result.putBundle("RESULT", ((FolioUpdateShim)_binder.getShim(FolioUpdateShim.getName())).objectToBundle(fu));
            } else {
               result.putBoolean("SUCCESS", false);
            }
         } else if (action.equals("archive")) {
            FutureTask<FolioArchive> future = object.archive();
            FolioArchive fa = null;
            try {
               fa = future.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            if (fa != null) {
               result.putBoolean("SUCCESS", true);
               result.putBundle("RESULT", ((FolioArchiveShim)_binder.getShim(FolioArchiveShim.getName())).objectToBundle(fa));
            } else {
               result.putBoolean("SUCCESS", false);
            }
         } else if (action.equals("registerReceipt")) {
            // The receipt is rebuilt from the nested RECEIPT bundle in the action data, so data
            // must not be null for this action.
            Receipt api_receipt = new Receipt(data.getBundle("RECEIPT"));
            FutureTask<RegisterReceipt> future = object.registerReceipt(api_receipt);
            RegisterReceipt rr = null;
            try {
               rr = future.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            if (rr != null) {
               result.putBoolean("SUCCESS", true);
               result.putBundle("RESULT", ((RegisterReceiptShim)_binder.getShim(RegisterReceiptShim.getName())).objectToBundle(rr));
            } else {
               result.putBoolean("SUCCESS", false);
            }
         } else {
            result.putBoolean("SUCCESS", false);
         }
      } else {
         result.putBoolean("SUCCESS", false);
      }
      return result;
   }


   @Override
   public synchronized Bundle objectToBundle(Folio input) {
      Bundle result;
      // values are weak references, so compare their referents
      String existingIpcId = null;
      // Linear scan comparing referents by identity, so two equal but distinct Folio objects get
      // separate ids.
      for (Map.Entry<String, WeakReference<Folio>> entry : _ipcIdMap.entrySet()) {
         if (entry.getValue().get() == input) { existingIpcId = entry.getKey(); }
      }
      // Example: the first query returning folio F finds no entry, takes a new id X from the
      // binder and stores X to weak(F); a later conversion of F finds X in the scan and reuses it,
      // and bind(X) resolves back to F until F is collected.
      if (existingIpcId != null) {
         result = super.objectToBundle(input);
         result.putString("IPC_ID", existingIpcId);
      } else {
         result = super.objectToBundle(input);
         // it doesn't have a mapping yet so create one and add the ipc id to the bundle
         String ipc_id = _binder.getIpcId(this);
         WeakReference<Folio> weak = new WeakReference<Folio>(input);
         _ipcIdMap.put(ipc_id, weak);
         result.putString("IPC_ID", ipc_id);
      }
      
      // Folio-specific fields follow the shared ContentImpl fields and IPC_ID; dates go in as
      // Serializable values.
      result.putBoolean("canPurchase", input.canPurchase());
      result.putSerializable("coverDate", input.getCoverDate());
      result.putSerializable("date", input.getDate());
      result.putString("description", input.getDescription());
      result.putLong("downloadSize", input.getDownloadSize());
      result.putString("entitlementType", input.getEntitlementType());
      result.putString("filter", input.getFilter());
      result.putString("folioFormatVersion", input.getFormatVersion().toString());
      result.putString("folioNumber", input.getFolioNumber());
      result.putBoolean("hasSections", input.hasSections());
      result.putBoolean("isFree", input.isFree());
      result.putBoolean("isRightBinding", input.isRightBinding());
      result.putBoolean("isViewable", input.isViewable());
      result.putString("issueId", input.getIssueId());
      result.putInt("landscapePreviewVersion", input.getLandscapePreviewVersion());
      result.putSerializable("lastUpdated", input.getLastUpdated());
      result.putString("magazineTitle", input.getMagazineTitle());
      // orientation is sent as null when no supported orientations are set.
      result.putString("orientation", input.getSupportedOrientations() == null ? null : input.getSupportedOrientations().toString());
      result.putInt("portraitPreviewVersion", input.getPortraitPreviewVersion());
      result.putString("price", input.getPrice());
      result.putString("productId", input.getProductId());
      result.putString("subpath", input.getSubpath());
      result.putString("subscriberId", input.getSubscriberId());
      result.putString("subscriberType", input.getSubscriberType());
      result.putString("targetDimensions", input.getTargetDimensions().toString());
      result.putString("targetViewerVersion", input.getTargetViewerVersion().toString());
      return result;
   }

   @Override
   protected Folio getContent(String ipc_id) {
      return getByIpcId(ipc_id);
   }

   /**
    * Returns null both for an id never issued and for one whose folio has been garbage collected.
    */
   private synchronized Folio getByIpcId(String ipc_id) {
      WeakReference<Folio> ref = _ipcIdMap.get(ipc_id);
      if (ref != null) {
         return ref.get();
      }
      else {
         return null;
      }
   }

   /**
    * Only the IPC_ID key is read; other fields in the bundle are ignored, and a missing or stale
    * id gives null.
    */
   public synchronized Folio bundleToObject(Bundle input) {
      String ipc_id = input.getString("IPC_ID");
      if (ipc_id != null) {
         return getByIpcId(ipc_id);
      } else {
         return null;
      }
   }

   
}
