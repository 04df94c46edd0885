/*
 * Fragment that shows the HTML library layout and, on each resume, may ask the user whether to
 * allow usage tracking. Its constructor pulls its three services from the application graph, so
 * MainApplication must have built that graph before any instance is created.
 */
package com.adobe.symp15;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.symp15.analytics.TrackerServiceUtils;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {

    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    public HtmlLibraryFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Retaining the fragment keeps this same instance, and so its injected fields, when the
        // hosting activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setting may be absent. A null counts as false, and the Boolean is unboxed only after
        // the null check.
        Boolean shouldShowOptInPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        if (shouldShowOptInPrompt != null && shouldShowOptInPrompt) {
            // Only prompt when the user has not made a choice yet
            Boolean isUserOptedIn = _preferencesService.getBoolean(R.string.pref_usage_stats_setting_key);
            // The check runs on every resume, so the prompt keeps appearing on later resumes until
            // a true or false preference is stored.
            if (isUserOptedIn == null) {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(this.getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folio_web_view_library, container, false);

        return view;
    }

}
