package com.adobe.symp15.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.model.Orientation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Property & method container for device information
 */
@Singleton
public class DeviceUtils {
    /**
     * Each profile has a memory ceiling in MB; HIGH has no limit.
     */
    public enum MemoryProfile {
        LOW(3 * 60), // MB
        MEDIUM(4 * 60), // MB
        HIGH(Integer.MAX_VALUE); // MB

        private final int _maxMemoryMB;
        private MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    //########## Member Variables

    @Inject /*package*/ SharedPreferencesFactory _sharedPreferencesFactory;
    private MemoryProfile _memoryProfile = null;
    private String _id = null;
    private Properties _versionProperties = null;
    @Inject /*package*/ Resources _resources;
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    //########## Constructor

    @Inject
    public DeviceUtils() {

    }

    /**
     * Retrieves an ID uniquely identifying this device, generating and storing one on first use.
     *
     * @return The ID uniquely identifying this device
     */
    public synchronized String getDeviceId() {
        // The ID is read once, then held in memory; synchronized so that two threads cannot each
        // generate and store a different UUID.
        if (_id == null) {
            final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", 0);
            _id = sharedPreferences.getString("deviceId", null);
            if (_id == null) {
                _id = UUID.randomUUID().toString();
                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("deviceId", _id);
                // apply() writes asynchronously, but _id is already set, so later calls in this
                // process return the same value.
                sharedPreferencesEditor.apply();
            }
        }
        return _id;
    }

    /**
     * Lower-cased name with the manufacturer added unless the model already begins with it, e.g.
     * "acme" and "tab 7" give "acme tab 7".
     */
    public String getDeviceName() {
        final String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.US);
        final String model = android.os.Build.MODEL.toLowerCase(Locale.US);
        if (model.startsWith(manufacturer))
            return model;
        return manufacturer + " " + model;
    }


    /**
     * Get the current orientation.
     *
     * @return the orientation - Orientation.PORTRAIT vs. Orientation.LANDSCAPE
     **/
    public Orientation getCurrentOrientation() {
        final Dimension dimension = getUsableScreenDimensions();

        // A square screen counts as portrait.
        if (dimension.width > dimension.height) {
            return Orientation.LANDSCAPE;
        } else {
            return Orientation.PORTRAIT;
        }
    }

    /**
     * Get the default orientation of a device - this is the orientation the device has at its natural rotation.
     *
     * @return the orientation, Orientation.LANDSCAPE or Orientation.PORTRAIT
     **/
    public Orientation getDefaultOrientation() {

        final Configuration configuration = _resources.getConfiguration();
        final int rotation = getCurrentRotation();

        // At rotation 0 or 180 the device is in its natural position, so a landscape configuration
        // means landscape is the natural orientation.
        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
                (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return Orientation.LANDSCAPE;
        }
        else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
                (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Orientation.LANDSCAPE;
        }

        return Orientation.PORTRAIT;
    }

    /**
     * Gets the current rotation of the device.
     *
     * @return The current rotation of the device
     */
    public int getCurrentRotation() {
        final int rotation = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        return rotation;
    }

    /**
     * Sets the screen orientation to the specified supported orientations.
     *
     * @param orientations the orientations to permit
     * @return  a boolean indicating whether the screen orientation was specified based on the value of {@code orientations}
     */
    @TargetApi(18)
    public boolean setRequestedOrientation(final Activity activity, final SupportedOrientations orientations, final boolean respectManifest) {

        int requestedOrientation;

        // If specified, honor any conflicting value set in the app's manifest.
        if (respectManifest) {
            try {
                final ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                final int manifestOrientation = info.screenOrientation;

                // Any orientation set in the manifest wins, and nothing is changed here.
                if (manifestOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return false;
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // If the manifest cannot be read, the requested orientations are applied anyway.
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        switch (orientations) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
                // The USER_ variants need API 18 (JELLY_BEAN_MR2); older devices fall back to the
                // SENSOR_ variants.
                requestedOrientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
        }
        // The change is posted to the UI thread; the weak reference means a pending change does
        // not keep a destroyed activity alive.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(requestedOrientation);
                }
            }
        });

        // True only means the change was posted, not that it has been applied.
        return true;
    }

    /**
     * Sets the screen orientation to landscape if the manifest locks the activity to sensor landscape. Otherwise, sets the orientation to portrait.
     */
    public void setOrientationFromManifestLock(final Activity activity)
    {
        try
        {
            final ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            final int manifestOrientation = info.screenOrientation;

            // Only SENSOR_LANDSCAPE leads to landscape; any other manifest value, including
            // unspecified, leads to portrait.
            if (manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            {
                // respectManifest is false because the manifest value has already been read here.
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
            }
            else
            {
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
            }
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
        }
    }


    /**
     * @return The current version of the app brought from the apps manifest
     */
    public String getMarketingVersion() {
        // Returns an empty string if the package cannot be found.
        String versionName = "";
        try {
            versionName = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return versionName;
    }

    /**
     * @return The application ID (package name) of the app.
     */
    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * @return The current version of the client lib brought from the status of git repository.
     */
    public String getClientVersion() {
        final String tag = readVersionProperty("project.version");
        final String build = readVersionProperty("build.number");
        final String hash = readVersionProperty("git.hash");
        // All three parts must be present; otherwise an empty string is returned and no partial
        // version is built.
        if (!(tag.isEmpty()) && !(build.isEmpty()) && !(hash.isEmpty())) {
            return tag + "." + build + "." + hash;
        }
        return "";
    }

    /**
     * Properties are loaded once and cached; a missing key gives "".
     */
    private String readVersionProperty(final String key) {
        if (_versionProperties == null) {
            final Properties allProperties = new Properties();
            try {
                allProperties.load(_resources.openRawResource(R.raw.version));
            } catch (final IOException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
                // On a load failure this returns null and nothing is cached, so the next call
                // tries again; callers that call isEmpty() on the result will throw.
                return null;
            }
            _versionProperties = allProperties;
        }
        String value = _versionProperties.getProperty(key, "");
        // A value still in the form "${...}" was never filled in by the build, so it counts as
        // missing.
        if (value.startsWith("${")) {
            // This is a token that wasn't replaced by the git versioning stuff
            value = "";
        }
        return value;
    }

    /**
     * Gets Dimensions in pixels for the usable spacing of the screen. This will have different results depending on the screen's rotation due to
     * notification bars, there may be an area that is ignored when the device is portrait.
     *
     * @return Dimension
     */
    public Dimension getUsableScreenDimensions() {
        final Display display = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics reports the space the app can use, which may leave out system bars, so the
        // size depends on the current rotation.
        display.getMetrics(outMetrics);
        final int width = outMetrics.widthPixels;
        final int height = outMetrics.heightPixels;
        return new Dimension(width, height);
    }

    /**
     * Each new portrait measurement is cached; in landscape the cached one is used, or else the
     * current size with width and height swapped.
     */
    public Dimension getPortraitDisplaySpace() {
        Dimension dimension = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.PORTRAIT) {
            _portraitDisplaySpace = dimension;
        } else {
        	if (_portraitDisplaySpace != null) {
        		dimension = _portraitDisplaySpace;
        	} else {
        		dimension = new Dimension(dimension.height, dimension.width);
            }
        }
        return dimension;
    }

    /**
     * Same as getPortraitDisplaySpace but for landscape; the swapped fallback ignores any
     * difference in system bars.
     */
    public Dimension getLandscapeDisplaySpace() {
        Dimension dimension = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.LANDSCAPE) {
            _landscapeDisplaySpace = dimension;
        } else {
        	if (_landscapeDisplaySpace != null) {
        		dimension = _landscapeDisplaySpace;
        	} else {
                dimension = new Dimension(dimension.height, dimension.width);
            }
        }
        return dimension;
    }


    //### Memory Helper Methods

    public int getMaxMemory() {
        // Heap limit in MB, e.g. 268435456 bytes gives 256.
        final int maxMemMB = (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);

        // Ask the activity manager what kind of device this is:
        final ActivityManager act = (ActivityManager)MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

        // Operate within the smaller of the max heap size and the device's intended heap size.
        final int actMaxMem = act.getLargeMemoryClass();

        // The smaller of the VM heap limit and the large memory class, never below 0.
        return Math.max(0, Math.min(actMaxMem, maxMemMB));
    }

    public int getCurrentMemoryUsage() {
        // Heap in use in bytes; the cast overflows above about 2 GB.
        return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }


    //### User detection
    @TargetApi(17)
    public boolean isPrimaryUser() {
        // Supported only from API 17, can be used to detect use of secondary accounts
        if (Build.VERSION.SDK_INT >= 17) {
            final UserManager manager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (manager != null) {
                // The serial number of the primary user is 0, so any other value is a secondary
                // user.
                return (manager.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0L);
            }
        }

        // Below API 17, or when the service is missing, the user counts as primary.
        return true;
    }


    //##### Environment Variables

    public String getEnv(final String key) {
        return System.getenv(key);
    }


    //##### Soft Navigation Bar Helper Methods
    public boolean hasSoftNavigationBar() {
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // Soft navigation is assumed only when both the back key and the home key are missing.
        return (!hasBackKey && !hasHomeKey);
    }

    public int getSoftNavigationBarHeight() {
        final Context appContext = MainApplication.getAppContext();
        final Resources resources = appContext.getResources();

        // Looks up the platform's navigation bar height dimension.
        final int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Id 0 means the platform does not define the dimension, and 0 is returned.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public boolean isImmersiveModeEnabled() {
        // Immersive mode needs a soft navigation bar and API 19 (KITKAT) or later.
        return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
