package com.adobe.symp15.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Fires up FolioActivity
 */
@Singleton
public class FolioOpenController
{
  @Inject
  SettingsService _settingsService;
  private Boolean _autoOpenConfig = null;

  @Inject
  public FolioOpenController()
  {

  }

  public boolean canAutoOpenFolio(Folio folio)
  {

    // The setting is read once and cached for the life of this singleton; later changes to it are
    // not seen.
    if (_autoOpenConfig == null) {
      _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
      // A missing setting means auto-open is off.
      if (_autoOpenConfig == null) {
        _autoOpenConfig = false;
      }
    }
    // Both conditions are required: the setting must be on and the folio must be viewable.
    return _autoOpenConfig && folio.isViewable();
  }

  public void openFolio(Folio folio)
  {

    Activity activity = MainApplication.getCurrentActivity();

    // Without a current activity there is nothing to start from, so the request is only logged and
    // dropped.
    if (activity != null) {
      // Create intent to jump to Viewer.
      final Intent intent = new Intent(activity, FolioActivity.class);

      // Pass the id of the Folio to open as extra data.
      intent.putExtra("folioId", folio.getId());

      // An existing FolioActivity is brought to the front instead of a second one being stacked.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

      // Open Folio.
      activity.startActivity(intent);
    }
    else {
      DpsLog.e(DpsLogCategory.ACTIVITY,
          "Cannot open folio because the currentActivity is null");
    }
  }

  /**
   * Launches FolioActivity for the given unzipped folio directory.
   *
   * @param folioDir the folio dir to be opened.
   */

  public void openFolio(File folioDir)
  {

    Activity activity = MainApplication.getCurrentActivity();

    if (activity != null) {
      // Create intent to jump to Viewer.
      final Intent intent = new Intent(activity, FolioActivity.class);

      // Pass the Folio folder to open as extra data.
      intent.putExtra("folio_dir", Uri.fromFile(folioDir));

      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

      // Open Folio.
      activity.startActivity(intent);
    }
    else {
      DpsLog.e(DpsLogCategory.ACTIVITY,
          "Cannot open folio because the currentActivity is null");
    }
  }

}
