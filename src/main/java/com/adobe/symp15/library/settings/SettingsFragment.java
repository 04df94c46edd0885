package com.adobe.symp15.library.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * The settings: usage statistics, the mobile-data warning and the storage location. The two
 * switches are the preferences PreferencesService reads; storage opens StorageSelectorFragment.
 */
public class SettingsFragment extends PreferenceFragment {

    @Inject
    TrackerService _trackerService;
    @Inject
    ThreadUtils _threadUtils;

    private CheckBoxPreference _usageStatsPreference;

    public SettingsFragment() {
        // Injected in the constructor because onCreate already uses _trackerService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preferences);

        // Shows the stored choice, unchecked while there is none (TrackerService's default too).
        // Setting it here would store a choice and so suppress the opt-in prompt.
        _usageStatsPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_usage_stats_setting_key));
        // A choice made elsewhere (the opt-in prompt) while this screen exists shows up here.
        _trackerService.getTrackerEnabledSignal().add(_trackerEnabledHandler);

        findPreference(getString(R.string.pref_storage_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The tag names the dialog in the fragment manager.
                new StorageSelectorFragment().show(getFragmentManager(), "storageSelector");
                // True marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the add in onCreate. Otherwise the service keeps this fragment and updates a
        // destroyed screen.
        _trackerService.getTrackerEnabledSignal().remove(_trackerEnabledHandler);
        super.onDestroy();
    }

    private final Signal.Handler<Boolean> _trackerEnabledHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isEnabled) {
            // The signal may be dispatched on any thread; the preference is changed on the UI
            // thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _usageStatsPreference.setChecked(isEnabled);
                }
            });
        }
    };
}
