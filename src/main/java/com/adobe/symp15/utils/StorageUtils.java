/*
 * Keeps the list of storage locations the app can write to, and records which one is selected and
 * its capacity in the "StoragePrefs" shared preferences. Once the host activity resumes, a
 * broadcast receiver for media mount and removal events is registered and the list is rebuilt; on
 * pause the receiver is unregistered. The selected id and capacity are cached in fields after
 * their first read. Each rebuild, and each change to the stored selected id, dispatches the
 * storage-changed signal. The location list is built lazily and refilled in place, and access to
 * it is synchronized on this instance.
 */
package com.adobe.symp15.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor, SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService)
    {
        // Field initializers run before this body, so both handlers already exist when they are
        // added to the lifecycle signals.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the selected-id key fires the signal, so writing the capacity alone notifies no
        // one.
        if (key.equals("selectedStorageId"))
            _storageChangedSignal.dispatch(null);
    }

    public Signal<Void> getStorageChangedSignal()
    {
        return _storageChangedSignal;
    }

    /**
     * A later getSelectedLocationVolumeId returns the id passed here without re-reading
     * preferences.
     */
    public void setSelectedLocationVolumeId(String id)
    {
        // Skips the write when the cached id already matches, for example "internal" set twice. A
        // null cache always writes, so setting null before any read removes the stored key.
        if (_selectedId == null || !_selectedId.equals(id))
        {
            _selectedId = id;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (id != null)
                editor.putString("selectedStorageId", id);
            else
                editor.remove("selectedStorageId");
            // The change listener above then dispatches the storage-changed signal for the new id.
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId()
    {
        // Loaded once and cached. With nothing stored, "internal" is used, including after the id
        // was set to null.
        if (_selectedId == null)
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");

        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long capacity)
    {
        if (_selectedCapacity == null || !_selectedCapacity.equals(capacity))
        {
            _selectedCapacity = capacity;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (capacity != null)
                editor.putLong("selectedStorageCapacity", capacity.longValue());
            else
                editor.remove("selectedStorageCapacity");
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity()
    {
        // Defaults to 0 when nothing is stored, and this value is then cached for later calls.
        if (_selectedCapacity == null)
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);

        return _selectedCapacity;
    }

    public synchronized List<StorageLocation> getLocations()
    {
        // The first call builds the list. Callers get the live list, which each refresh clears and
        // refills.
        if (_locations == null)
            refreshLocations();
        return _locations;
    }

    public synchronized StorageLocation getLocation(String volumeId)
    {
        for (StorageLocation location : getLocations())
        {
            // Objects.equal makes a null volumeId match a location whose id is also null.
            if (Objects.equal(location.getVolumeId(), volumeId))
                return location;
        }
        return null;
    }

    /**
     * Returns one entry for each candidate path, in the same order, with null where the app
     * directory cannot be used.
     */
    public List<File> getExternalStorageDirs()
    {
        List<String> pathsList = new ArrayList<String>();
        List<File> dirsList = new ArrayList<File>();

        String secondaryStorageVar = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaryStorageVar))
            pathsList.addAll(Arrays.asList(secondaryStorageVar.split(File.pathSeparator)));

        String primaryExternalStorage = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(primaryExternalStorage))
            pathsList.add(primaryExternalStorage);

        for (String directoryPath : pathsList)
        {
            File baseDir = _fileUtils.createFile(directoryPath);
            // For a root "/a" this is /a/Android/data/<application id>/files.
            File potentialDir = _fileUtils.buildPath(baseDir, "Android", "data", _deviceUtils.getApplicationId(), "files");
            File possibleExternalDir = _fileUtils.ensureDirExists(potentialDir);

            // unusable directories are kept as null entries
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(possibleExternalDir))
                dirsList.add(possibleExternalDir);
            else
                dirsList.add(null);
        }

        return dirsList;
    }

    /******************************
     * Private Methods
     */
    private void monitorStorage()
    {
        // The app context receives these media broadcasts only while the activity is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // These media intents carry file: data URIs, and a filter that declares no data scheme
        // would not match them.
        intentFilter.addDataScheme("file");
        _context.registerReceiver(_storageReceiver, intentFilter);
        // Rebuilds the list right away so that storage changes made while paused are picked up.
        refreshLocations();
    }

    private void stopMonitoringStorage()
    {
        try
        {
            // Unregistering throws IllegalArgumentException if the receiver is not registered, for
            // example after a pause with no earlier resume.
            _context.unregisterReceiver(_storageReceiver);
        }
        catch (IllegalArgumentException iae)
        {
            // if we tried to unregister when it wasn't registered, that's ok
        }
    }

    private synchronized void refreshLocations()
    {
        // The same list object is reused so that callers still holding it from getLocations see
        // the refreshed contents.
        if (_locations == null)
            _locations = new ArrayList<StorageLocation>();
        _locations.clear();

        // Getting the app's primary external files dir
        File externalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (externalStorageDir != null)
        {
            StorageLocation location = _storageLocationFactory.createStorageLocation(externalStorageDir);
            if (location != null)
                _locations.add(location);
        }

        // Getting the external storage device path
        List<File> externalStorageDirs = getExternalStorageDirs();
        for (File externalPath : externalStorageDirs)
        {
            if (externalPath != null)
            {
                StorageLocation location = _storageLocationFactory.createStorageLocation(externalPath);
                if (location != null)
                    _locations.add(location);
            }
        }

        // keep the selected location listed with its stored capacity even when it is not available
        String storagedId = getSelectedLocationVolumeId();
        // Reentrant on the same monitor. The selected id defaults to "internal".
        StorageLocation storageLocation = getLocation(storagedId);
        if (storageLocation == null)
            _locations.add(_storageLocationFactory.createStorageLocation(storagedId, getSelectedLocationCapacity()));

        // Fires on every refresh, even when the contents did not change.
        _storageChangedSignal.dispatch(null);
    }

    /******************************
     * Private Member Variables
     */
    @Inject
    StorageLocationFactory _storageLocationFactory;

    /**
     * Null until first needed; built by refreshLocations.
     */
    private List<StorageLocation> _locations = null;

    /**
     * Taken from the application context when the instance is created; used to register and
     * unregister the receiver.
     */
    Context _context = MainApplication.getAppContext();
    private String _selectedId = null;
    private Long _selectedCapacity = null;
    private SharedPreferences _sharedPreferences = null;

    private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            // Any of the four filtered media actions triggers a full rebuild.
            refreshLocations();
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            monitorStorage();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            stopMonitoringStorage();
        }
    };

    /**
     * Dispatched with null because the signal carries no payload.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;
}
