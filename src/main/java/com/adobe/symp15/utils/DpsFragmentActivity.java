/*
 * Abstract FragmentActivity base that tracks the current activity in MainApplication the same way
 * DpsActivity does. It sets itself on resume and, on pause and destroy, clears the shared slot
 * only if the slot still holds this instance. It logs fewer callbacks: create, start, stop,
 * restart and activity results are not logged, and its pause and destroy logs carry no isFinishing
 * or isChangingConfigurations flags.
 */
package com.adobe.symp15.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * Base fragment activity class
 * 
 */
public abstract class DpsFragmentActivity extends FragmentActivity {
    // ######################  LIFECYCLE EVENTS

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();

        // The slot is set after the framework resume and is paired with the clearReferences calls
        // in onPause and onDestroy.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        // The equality check inside clearReferences makes this second clear harmless after
        // onPause.
        clearReferences();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * clear the reference to this activity in MainApplication.
     * 
     */
    private void clearReferences() {
        Activity currActivity = MainApplication.getCurrentActivity();
        // The slot is left alone when another activity has already replaced this one as current.
        if (this.equals(currActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }
}
