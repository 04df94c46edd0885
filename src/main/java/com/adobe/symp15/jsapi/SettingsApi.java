/*
 * Connects the app's settings to the JavaScript reading API under the name "settingsService".
 * getInitJson builds the first state message, which reports whether analytics tracking is enabled.
 * call handles one JavaScript method, which opens the settings screen. onActivate subscribes to
 * the tracker's enabled signal, so each later change is pushed to JavaScript as an analytics
 * update. The constructor sets _trackerService, and both the initial message and the change
 * handler read it.
 */
package com.adobe.symp15.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.settings.SettingsActivity;
import com.adobe.symp15.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SettingsApi is a JsApiService that provides the necessary methods to integrate the SettingsService into the Reading API.
 */
public class SettingsApi extends JsApiService {

    private TrackerService _trackerService;
    /**
     * Stays null until onActivate creates the handler.
     */
    private Signal.Handler<Boolean> _changeHandler = null;

    @Inject
    public SettingsApi(TrackerService service) {
        super();
        _trackerService = service;
    }

    @Override public String getName() {
        return "settingsService";
    }

    @Override
    protected JSONObject getInitJson() {

        // Builds {path, update: {analytics: {update: {isEnabled, isSupported: true}}}}. On a
        // JSONException it logs the error and returns null instead of throwing.
        try {
            JSONObject response = new JSONObject();
            JSONObject update = new JSONObject();
            JSONObject analyticsUpdate = new JSONObject();

            response.put("path", this.getName());

            JSONObject analytics = new JSONObject();
            analytics.put("isEnabled", _trackerService.getTrackerEnabled());
            analytics.put("isSupported", true);

            analyticsUpdate.put("update", analytics);
            update.put("analytics", analyticsUpdate);

            response.put("update", update);

            return response;

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            return null;
        }
    }

    @Override
    protected void call(JsApiAction action) {

        // If the "method" key is absent, getString throws and only a warning is logged.
        String methodName = "";
        try {
            methodName = action.data.getString("method");
            // Any method name other than displaySettingsDialog is only logged as a warning, and
            // nothing is sent back to JavaScript.
            if (!methodName.equals("displaySettingsDialog")){
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            } else {
                Activity currentActivity = MainApplication.getCurrentActivity();
                Intent intent = new Intent(currentActivity, SettingsActivity.class);
                // REORDER_TO_FRONT brings an existing settings activity forward instead of
                // stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Uses request code 0. This class does not read the result.
                currentActivity.startActivityForResult(intent,0);
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    @Override
    public JSONObject onActivate() {

        _changeHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isEnabled) {
                try {
                    JSONObject response = new JSONObject();
                    JSONObject update = new JSONObject();

                    // Unlike the init message, this one nests isEnabled directly under update and
                    // passes "analytics" as a separate argument to sendUpdate.
                    response.put("path", SettingsApi.this.getName());
                    update.put("isEnabled", isEnabled);

                    response.put("update", update);

                    SettingsApi.this.sendUpdate(response, "analytics");
                }catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        // Each time the tracker's enabled state is dispatched, the handler pushes the new value to
        // JavaScript.
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);

        return super.onActivate();
    }
}
