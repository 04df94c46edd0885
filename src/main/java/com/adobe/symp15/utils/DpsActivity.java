/*
 * Abstract base Activity that logs each lifecycle callback with the class's simple name and its
 * hash code in hex, then defers to the framework. On resume it publishes itself through
 * MainApplication.setCurrentActivity. On pause and destroy it clears that shared slot, but only
 * while the slot still points to this instance, so an activity that has since become current keeps
 * its entry.
 */
package com.adobe.symp15.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * Base activity class for the project.
 * 
 * This base class logs the Activity life cycle changes and keeps track of the current activity in MainApplication.
 */
public abstract class DpsActivity extends Activity {
    // ######################  LIFECYCLE EVENTS

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();

    }

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();

        // The slot is set only after the framework resume has completed. The clearReferences calls
        // in onPause and onDestroy undo it.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // isFinishing in the log tells whether this pause leads to the activity being finished
        // rather than just hidden.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()),
                isFinishing());
        // Clearing here means the shared slot does not keep pointing at this activity while it is
        // paused.
        clearReferences();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // isChangingConfigurations shows whether this stop is part of a recreate for a
        // configuration change, such as a rotation.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()),
                isChangingConfigurations());
        super.onStop();

    }

    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();

    }

    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer
                .toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        // The slot is cleared again in case it was set after the last pause. The equality check
        // makes this call harmless when onPause has already cleared it.
        clearReferences();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clear the reference to this activity in MainApplication.
     */
    private void clearReferences() {
        // Reads the shared slot that onResume writes for every DpsActivity.
        Activity currActivity = MainApplication.getCurrentActivity();
        // If another activity is already current, the slot is not equal to this one and its entry
        // is left untouched.
        if (this.equals(currActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the same finishing and configuration-change flags as onDestroy before passing the
        // result on to the framework.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(),
                Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
    }
}
