/*
 * Answers database queries about archive operations: the client's packet becomes a FolioArchive
 * query, and each matching row is turned into a bundle by the inherited OperationShim conversion.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.FolioArchive;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FolioArchiveShim extends OperationShim<FolioArchive> {
   
   /**
    * FolioShim.action finds this shim by this name, and it equals FolioArchive's simple class
    * name, which ContentImplShim.objectToBundle uses as its lookup key.
    */
   public static String getName() {
      return "FolioArchive";
   }

   public FolioArchiveShim(ViewerSdkService.SdkBinder binder) {
      super(binder);
   }

   @Override
   public Bundle query(Bundle query_packet) {
      Bundle result = new Bundle();
      try {
         QueryBuilder<FolioArchive, String> qb = _binder.createQueryBuilder(FolioArchive.getDao(), query_packet);
         DpsLog.v(DpsLogCategory.SDK, "Query: %s", qb.prepareStatementString());
         List<FolioArchive> mappings = qb.query();
         result.putBoolean("SUCCESS", true);
         // No RESULTS key is added for zero matches; SUCCESS is still true.
         if (mappings.size() > 0) {
            ArrayList<Bundle> b = new ArrayList<Bundle>(mappings.size());
            for (FolioArchive m : mappings) {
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
}
