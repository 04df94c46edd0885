package com.adobe.symp15.utils;

import android.content.SharedPreferences;

import com.adobe.symp15.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for intercepting certain access to system preferences.
 */
@Singleton
public class PreferencesService {

    private SharedPreferences _sharedPreferences = null;

    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * Returns cached instance of default SharedPreferences.
     * 
     * @return the default SharedPreferences
     */
    public SharedPreferences getSharedPreferences() {
        // Cached on first use; this check is not synchronized.
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    /**
     * Put boolean value identified by resid, asynchronously
     * 
     * @param resid
     *            int
     * @param value
     *            boolean
     */
    public void setBoolean(int resid, boolean value) {
        String key = MainApplication.getAppContext().getString(resid);
        // apply() updates the in-memory value at once and writes it to disk in the background,
        // without returning success or failure.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Get Boolean value for resid, if preference has already been set; else return null.
     * 
     * @param resid
     *            int
     * @return boolean can be null
     */
    public Boolean getBoolean(int resid) {
        String key = MainApplication.getAppContext().getString(resid);
        // Returns null when the key has never been written, so callers can tell "unset" apart from
        // false.
        return (getSharedPreferences().contains(key)) ? Boolean.valueOf(getSharedPreferences().getBoolean(key, false))
                : null;
    }

    /**
     * Get boolean value for resid; if preference has not been set, return def.
     * 
     * @param resid
     *            string resource id of the preference key
     * @param def
     *            default value
     * @return the stored value or def
     */
    public boolean getBoolean(int resid, boolean def) {
        String key = MainApplication.getAppContext().getString(resid);
        return getSharedPreferences().getBoolean(key, def);
    }

    /**
     * Register a preference value change listener.
     * 
     * @param listener
     *            the listener to register
     */
    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
