package com.adobe.symp15.library.settings;

import android.os.Bundle;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.utils.DpsActivity;

/**
 * Shows the app's settings (SettingsFragment) on its own screen.
 */
public class SettingsActivity extends DpsActivity {

    public SettingsActivity() {
        // Injected in the constructor, so the fields are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);

        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
