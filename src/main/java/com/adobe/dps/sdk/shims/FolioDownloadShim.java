/*
 * Binds the shared download shim to FolioDownload records: getInternalDao gives the table that
 * query reads, and getName is the key under which FolioShim looks this shim up.
 */
package com.adobe.dps.sdk.shims;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.library.operation.FolioDownload;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class FolioDownloadShim extends BaseFolioDownloadShim<FolioDownload> {

   public FolioDownloadShim(ViewerSdkService.SdkBinder binder) {
      super(binder);
   }

   public static String getName() {
      return "FolioDownload";
   }

   @Override
   public Dao<FolioDownload, String> getInternalDao() throws SQLException {
      return FolioDownload.getDao();
   }
}
