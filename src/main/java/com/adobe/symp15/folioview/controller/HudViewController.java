package com.adobe.symp15.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.model.Marketplace;
import com.adobe.symp15.model.Folio;

import java.lang.ref.WeakReference;

/**
 * Class that takes in a WeakReference to an Activity and provides controls for the "Heads-Up Display"
 * (HUD) - the ActionBar and the system UI.
 */
public class HudViewController {
    // PRIVATE CLASS MEMBERS
    // NB: Store a WeakReference as a member variable to avoid a circular reference between
    // HudViewController and Activity.
    private final WeakReference<Activity> _activity;

    /**
     * Non-null only while a hide is pending; stopHudTimer cancels it and resets it to null.
     */
    private Runnable _hudTimerTask = null;

    private final SettingsService _settingsService;

    /**
     * Instantiates a new HudViewController instance.
     * @param activity Activity object that will be controlled by this new instance.
     * @param settingsService SettingsService singleton instance
     */
    HudViewController(Activity activity, SettingsService settingsService) {
        if (activity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }

        // The Activity may already be gone when later calls run, so every use checks get() for
        // null first.
        _activity = new WeakReference<Activity>(activity);

        _settingsService = settingsService;
    }

    /**
     * Initializes the ActionBar and ActivityUI with the specified Folio object.
     * @param folio Folio object being displayed in this activity.
     */
    public void initWithFolio(Folio folio) {
        final Activity activity = _activity.get();

        if (activity != null) {
            // Request the action bar window feature.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

            // Set up the action bar.
            final ActionBar actionBar = activity.getActionBar();

            // Show HomeAsUp button except on Samsung.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG)
            {
                // The Up button is left off when the marketplace is SAMSUNG.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Set the Folio Title in the action bar.
            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }

    /**
     * Starts a timer after which the HUD is hidden.
     */
    public synchronized void startHudTimer() {
        stopHudTimer();

        _hudTimerTask = new HudTimerTask(this);

        // Auto-dismiss the action bar after a few seconds.
        final int AUTO_HUD_DISMISS_TIME_MS = 3000;
        // If the Activity has gone, getContentView returns null and this call throws.
        getContentView().postDelayed(_hudTimerTask, AUTO_HUD_DISMISS_TIME_MS);
    }

    /**
     * Stops the HUD timer, if it is running.
     */
    public synchronized void stopHudTimer() {
        if (_hudTimerTask != null) {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }

    /**
     * Requests that the ActionBar and ActionUI disappear immediately.
     */
    @SuppressLint("InlinedApi")
    public void hideHud() {
        final Activity activity = _activity.get();

        if (activity != null) {
            // getActionBar is assumed non-null here; the action bar feature was requested in
            // initWithFolio.
            activity.getActionBar().hide();
        }

        final View contentView = getContentView();

        if (contentView != null) {
            // Implement hide() as described in the Android docs at http://developer.android.com/training/system-ui/status.html#behavior
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

                // activity is dereferenced without a null check, although the check above allows
                // it to be null.
                if (activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else if (Build.VERSION.SDK_INT > 15) {

                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                if(activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            // Cancels any pending auto-hide because the HUD is already hidden.
            stopHudTimer();
        }
    }

    /**
     * Requests that the action bar and action UI should appear immediately.
     */
    @SuppressLint("InlinedApi")
    public void showHud() {
        final Activity activity = _activity.get();

        if (activity != null) {
            activity.getActionBar().show();

            // FLAG_FULLSCREEN is only set by hideHud above API 15, so it is only cleared there
            // too.
            if (Build.VERSION.SDK_INT > 15) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        final View contentView = getContentView();

        if (contentView != null) {
            // Implement show() as described in the Android docs at http://developer.android.com/training/system-ui/status.html#behavior

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT > 15) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            // Each show restarts the 3-second countdown to hide again.
            startHudTimer();
        }
    }

    /**
     * Returns a value indicating whether the HUD is currently visible.
     * @return true is the HUD (action bar and system UI) is currently visible; otherwise, false.
     */
    public boolean hudIsVisible() {
        final Activity activity = _activity.get();
        // Reports false when the Activity is gone.
        return (activity != null) ? activity.getActionBar().isShowing() : false;
    }

    // PRIVATE METHODS

    /**
     * Gets the content view of the Activity object that this HudViewController is managing.
     * @return the View object located at the android.R.id.content resource ID; null if the
     * Activity can't be resolved.
     */
    private View getContentView() {
        final Activity activity = _activity.get();
        return (activity != null) ? activity.findViewById(android.R.id.content) : null;
    }

    // NESTED CLASS - HudTimerTask

    /**
     * Runnable that hides the HUD when the timer fires.
     */
    static final class HudTimerTask implements Runnable {
        // MEMBERS
        private final HudViewController _controller;

        /**
         * Holds a strong reference to the controller until the callback runs or is removed.
         */
        HudTimerTask(HudViewController controller) {
            _controller = controller;
        }

        @Override
        public void run() {
            _controller.hideHud();
        }
    }
}
