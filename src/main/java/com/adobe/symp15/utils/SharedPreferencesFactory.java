/*
 * Hands out Android SharedPreferences through the application context from MainApplication.
 * Callers can ask for a named preferences file with a mode, or for the default preferences. Each
 * call fetches the context again, so the application context must already be available.
 */
package com.adobe.symp15.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.symp15.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {
    @Inject
    public SharedPreferencesFactory(){}

    /**
     * prefsName and mode are passed unchanged to Context.getSharedPreferences.
     */
    public SharedPreferences getSharedPreferences(String prefsName, int mode){
        Context context = MainApplication.getAppContext();
        SharedPreferences retval = context.getSharedPreferences(prefsName, mode);
        return retval;
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager(){
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

}
