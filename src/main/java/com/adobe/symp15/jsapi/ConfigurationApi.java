/*
 * Gives JavaScript the app's identity and lets it ask whether a URL can be opened externally.
 * getInitJson sends the path plus the application ID, marketing version and viewer version. call
 * handles only "canOpenURL" and answers through sendUpdate with the caller's callbackId and a
 * boolean from canUrlBeOpened. canUrlBeOpened asks the ExternalIntentHandler and falls back to
 * false on any exception.
 */
package com.adobe.symp15.jsapi;

import android.net.Uri;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the portions of the JavaScript Configuration API that are supported
 * on the native viewer side.
 */
public class ConfigurationApi extends JsApiService {

    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    // API METHODS - - - -

    @Override
    public String getName() {
        return "configurationService";
    }

    // PROTECTED API METHODS - - - -
    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject();
            JSONObject update = new JSONObject();

            jsonData.put("path", getName());

            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // The viewer version comes from a static on MainApplication rather than from
            // DeviceUtils.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

            jsonData.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // Any failure yields null instead of a payload missing some fields.
            jsonData = null;
        }

        return jsonData;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");

            // Only 'canOpenURL' is supported.
            if (method.equals("canOpenURL")) {
                // Both keys are required; if either is absent, getString throws and the request is
                // only logged, with no reply sent.
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");

                // An empty url or callbackId also produces no reply, so the JavaScript caller
                // waits without an answer.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject jsonData = new JSONObject();
                    JSONObject update = new JSONObject();

                    // callbackId is echoed back unchanged so the JavaScript side can match this
                    // reply to its request; the reply carries no "path".
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));

                    jsonData.put("update", update);
                    sendUpdate(jsonData);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    // PRIVATE METHODS - - - -
    private boolean canUrlBeOpened(String url) {
        // Defaults to false, so a parse failure or handler exception reports the URL as not
        // openable.
        boolean canBeOpened = false;

        try {
            Uri uri = Uri.parse(url);
            canBeOpened = _externalIntentHandler.canHandleUri(uri);
        } catch (Exception e) {
            // no op
        }

        return canBeOpened;
    }

}
