/*
 * Opens the settings screen the way a library page does: it feeds the JavaScript bridge its setup
 * events and then a settingsService call, and catches the SettingsActivity start that results. It
 * then builds that activity from the captured intent and checks its preference list. Toggling the
 * first row must enable the tracker, and the third row opens the storage selector. A storage id
 * saved beforehand, for a card that is not present, must show in the selector as a disabled entry.
 * Choosing internal storage must drop the saved id and dismiss the dialog.
 */
package com.adobe.symp15.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.jsapi.LibraryApiMediator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The settings screen as the library's JavaScript API opens it, its preferences, and the storage
 * selector it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Rule
  public final TestHost _host = new TestHost();

  @Test
  public void theSettingsScreenShowsItsPreferencesAndTheStorageSelectorTheLocations() throws Exception {
    // An SD card chosen in an earlier session, now removed.
    SharedPreferences storagePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
    // 2L << 30 is 2,147,483,648 bytes, which the selector labels "SD card (2 GB)"; commit() writes
    // synchronously, so the values are stored before the library starts.
    storagePrefs.edit().putString("selectedStorageId", "card-1").putLong("selectedStorageCapacity", 2L << 30).commit();

    // A library page asks for the settings dialog through the JavaScript API.
    LibraryActivity library = TestHost.startLibrary();
    LibraryApiMediator bridge = new LibraryApiMediator(new WebView(library));
    bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.bridge\"}}");
    bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}");
    bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
        + "\"path\":\"settingsService\",\"data\":{\"method\":\"displaySettingsDialog\"}}]}}");
    // Idling the main looper runs what the bridge posted, so the activity start is recorded before
    // the test reads it.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(library).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    // The preference fragment is added under android.R.id.content, so it is found by that id.
    PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
    CheckBoxPreference usageStats = (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.pref_usage_stats_setting_key));
    assertFalse(usageStats.isChecked());
    assertNotNull(fragment.findPreference(settings.getString(R.string.preference_dont_warn_me_on_data_overage)));

    // The usage-statistics switch is the choice the tracker reads.
    ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
    // Row 0 is the usage-statistics checkbox, unchecked until now.
    clickRow(list, 0);
    assertTrue(usageStats.isChecked());
    assertTrue(MainApplication.getApplication().getApplicationGraph().get(TrackerService.class).getTrackerEnabled());

    // Storage opens the selector: the device's storage, writable, and the removed card, still
    // listed as chosen but not writable.
    clickRow(list, 2);
    Fragment selector = settings.getFragmentManager().findFragmentByTag("storageSelector");
    ViewGroup custom = (ViewGroup) ((StorageSelectorFragment) selector).getDialog().findViewById(android.R.id.custom);
    final ListView locations = (ListView) custom.getChildAt(0);
    // The location list fills after the dialog shows, so the test polls until both entries are in.
    TestHost.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return locations.getAdapter().getCount() == 2;
      }
    });
    ListAdapter adapter = locations.getAdapter();
    // Passing null as the convert view makes the adapter build a fresh row to read.
    View internal = adapter.getView(0, null, locations);
    assertEquals(settings.getString(R.string.storage_internal_storage_name), text(internal, R.id.StorageSelectorFragment_LocationView_Title));
    assertTrue(adapter.isEnabled(0));
    View card = adapter.getView(1, null, locations);
    assertEquals("SD card (2 GB)", text(card, R.id.StorageSelectorFragment_LocationView_Title));
    assertEquals(settings.getString(R.string.storage_no_write_permissions), text(card, R.id.StorageSelectorFragment_LocationView_Size));
    assertFalse(adapter.isEnabled(1));

    // Choosing the device's storage takes the card's choice away and closes the selector.
    locations.performItemClick(internal, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(storagePrefs.contains("selectedStorageId"));
    assertFalse(selector.isAdded());
  }

  private static void clickRow(ListView list, int position) {
    // The row view, position and id are what a real tap hands to the list's item listener; idling
    // afterwards runs whatever the click posted.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(View row, int id) {
    // Reads a row's TextView as a plain String so assertEquals can compare it.
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
