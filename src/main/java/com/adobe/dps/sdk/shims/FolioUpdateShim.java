/*
 * Points the shared download shim at FolioUpdate records, so updates are queried, bound and
 * reported with progress just like downloads; getName is the key FolioShim uses to find it.
 */
package com.adobe.dps.sdk.shims;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.library.operation.FolioUpdate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class FolioUpdateShim extends BaseFolioDownloadShim<FolioUpdate> {

   public FolioUpdateShim(ViewerSdkService.SdkBinder binder) {
      super(binder);
   }

   public static String getName() {
      return "FolioUpdate";
   }

   @Override
   public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
      return FolioUpdate.getDao();
   }


}
