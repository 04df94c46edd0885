package com.adobe.symp15.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared network state holder: tracks the active NetworkInfo and whether it is connected, and
 * dispatches a signal whenever either changes.
 */
@Singleton
public class NetworkUtils {
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Number of outstanding monitorNetworkState calls; the receiver is registered only while this
     * is above zero.
     */
    private int _monitorCount = 0;
    private ConnectivityManager _connectivityManager;

    /**
     * Every connectivity broadcast re-reads the active network and routes it through
     * updateNetworkInfo, which filters out broadcasts that change nothing.
     */
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
        }
    };

    /**
     * The application context.
     */
    Context _context = MainApplication.getAppContext();

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    /**
     * The injected ConnectivityManager is stored; updateNetworkInfo looks one up from the
     * context only if the field is still null.
     */
    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {
        // Monitor the network only while an activity is resumed
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume adds one to the monitor count and each pause removes one, so the
                // receiver stays registered while any activity is resumed.
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        _networkChangedSignal = signalFactory.createSignal();
        _connectivityManager = connectivityManager;
    }

    /**
     * Starts monitoring network changes.
     */
    public synchronized void monitorNetworkState() {
        // Register only on the first request; later requests just bump the count, so the same
        // receiver is never registered twice.
        if (_monitorCount == 0) {
            _context.registerReceiver(this._connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // After registering the receiver, update the network info so we have the latest info
            // in case we missed an update while we were paused.
            updateNetworkInfo();
        }
        _monitorCount++;
    }

    /**
     * Stops monitoring network changes.
     */
    public synchronized void stopMonitoringNetworkState() {
        // Unregister only when the last outstanding request is released; an unbalanced extra call
        // at zero is ignored instead of unregistering a receiver that is not registered.
        if (_monitorCount == 1) {
            _context.unregisterReceiver(this._connectivityReceiver);
        }
        if (_monitorCount > 0) {
            _monitorCount--;
        }
    }

    /**
     * Updates the network information.
     */
    public void updateNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }

    /**
     * Updates the current network state based on the given network info
     *
     * If the provided network info is different than the current network info, or if the network info is the same
     * but the connectivity state has changed this method will update the network info and dispatch a signal.
     *
     * @param networkInfo the network info to update with
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {
        // Filled lazily so the metered check in the log line and isNetworkMetered have a manager
        // to query.
        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean infoUpdated = false;
        // A different info object with identical values counts as no change, so repeated
        // broadcasts do not re-dispatch the signal.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            infoUpdated = true;
        }
        else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            _isConnected = _networkInfo.isConnected();
            infoUpdated = true;
        }

        // The signal is dispatched while this object's lock is held, so listeners run inside it.
        if (infoUpdated) {
            if (_networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
                        com.google.common.base.MoreObjects.toStringHelper(_networkInfo).add("type", _networkInfo.getTypeName())
                                .add("subtype", _networkInfo.getSubtypeName()).add("extra", _networkInfo.getExtraInfo())
                                .add("state", _networkInfo.getState())
                                .add("detailedState", _networkInfo.getDetailedState())
                                .add("isAvailable", _networkInfo.isAvailable())
                                .add("isFailover", _networkInfo.isFailover())
                                .add("isRoaming", _networkInfo.isRoaming()).add("reason", _networkInfo.getReason())
                                .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                .toString());
            }
            else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /**
     * Whether or not the network is online
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    /**
     * Returns the current network info.
     */
    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    /**
     * The network change signal.
     *
     * The argument is the current network info, or null if there is none
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Returns true if on metered (pay per usage) connection.
     */
    public boolean isNetworkMetered() {
        // Uses the manager injected at construction, so this works before updateNetworkInfo has
        // run.
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * Compares two NetworkInfos to find out if their values are identical.
     *
     * @param a network info to compare
     * @param b the other network info to compare against
     *
     * @return true if the NetworkInfos have the same values, otherwise false
     */
    boolean areNetworkInfosEqual(NetworkInfo a, NetworkInfo b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        return Objects.equal(a.getType(), b.getType())
                && Objects.equal(a.getSubtype(), b.getSubtype())
                && Objects.equal(a.getState(), b.getState())
                && Objects.equal(a.getDetailedState(), b.getDetailedState())
                && Objects.equal(a.isAvailable(), b.isAvailable())
                && Objects.equal(a.isFailover(), b.isFailover())
                && Objects.equal(a.isRoaming(), b.isRoaming())
                && Objects.equal(a.getExtraInfo(), b.getExtraInfo())
                && Objects.equal(a.getReason(), b.getReason());
    }
}
