/*
 * Reports device and network state to JavaScript. getInitJson sends a one-time snapshot: device
 * ID, an OS string, device name, whether a purchasing service exists, online state and network
 * type, with the device ID repeated under a second key. onActivate subscribes a handler to the
 * network-changed signal. On each change the handler pushes only networkType and isOnline through
 * sendUpdate.
 */
package com.adobe.symp15.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.purchasing.PurchasingServiceFactory;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.NetworkType;
import com.adobe.symp15.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the portions of the JavaScript Device API that are supported on the
 * native viewer side.
 */
@Singleton
public class DeviceApi extends JsApiService {

    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    /**
     * Used only to test whether a purchasing service is available, not to make purchases.
     */
    PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Created in onActivate; null before activation.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    // API METHODS - - - -

    @Override
    public String getName() {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject();
            JSONObject update = new JSONObject();

            jsonData.put("path", getName());

            update.put("deviceId", _deviceUtils.getDeviceId());
            // Built from the platform release string, for example "Android 9".
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());
            // True exactly when the factory returns a non-null purchasing service.
            update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            update.put("isOnline", _networkUtils.isOnline());
            update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // Same value as deviceId.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId());

            jsonData.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            jsonData = null;
        }

        return jsonData;
    }

    @Override
    public JSONObject onActivate() {
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override public void onDispatch(NetworkInfo networkInfo) {
                JSONObject jsonData = new JSONObject();
                JSONObject update = new JSONObject();
                // A null NetworkInfo or a disconnected one counts as offline. For example, a
                // dropped connection sends networkType UNKNOWN with isOnline false.
                boolean isOnline = (networkInfo == null || !networkInfo.isConnected()) ? false : true;

                try {
                    update.put("networkType", (isOnline == true) ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    update.put("isOnline", isOnline);

                    jsonData.put("update", update);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                // Runs even after a JSONException, in which case jsonData may lack the "update"
                // key.
                sendUpdate(jsonData);
            }
        };

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // Subscription happens before the base class's activation result is returned.
        return super.onActivate();
    }

}
