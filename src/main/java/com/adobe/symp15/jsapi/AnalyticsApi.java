/*
 * Forwards analytics calls made from JavaScript to the injected tracker service. call reads
 * "method", "event" and "event.variables" from the action data. Purchase start and complete become
 * folio purchase tracking calls. Custom events first pass through getCustomEventType, which maps
 * an event name to a TrackEventType. The init payload carries only the service path, so the
 * JavaScript side gets no initial state from this service.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.analytics.PurchaseType;
import com.adobe.symp15.analytics.TrackEventType;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the portions of the JavaScript Analytics API that are supported on
 * the native viewer side.
 */
@Singleton
public class AnalyticsApi extends JsApiService {
    /**
     * Set once by the injecting constructor and used only by call; every tracking call goes
     * through it.
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    // API METHODS - - - -

    @Override
    public String getName() {
        // Also used as the "path" value of the init payload, so both sides must agree on this
        // exact string.
        return "analyticsService";
    }

    // PROTECTED API METHODS - - - -

    @Override
    protected JSONObject getInitJson() {
        // Stays null if building the payload throws, so callers get null rather than a partly
        // filled object.
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject();

            jsonData.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            jsonData = null;
        }

        return jsonData;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // getString and getJSONObject throw when a key is absent, unlike the optString calls
            // below. A call with a method name but no "event" or "variables" object therefore ends
            // in the catch and logs "Method not found", not the unsupported-method warning. This
            // holds even for method names this service does not handle.
            String method = action.data.getString("method");
            JSONObject eventJSON = action.data.getJSONObject("event");
            JSONObject variablesJSON = eventJSON.getJSONObject("variables");

            // The start and complete branches differ only in the event type and the sixth
            // argument. Start passes an empty string there, while complete passes "purchasePrice".
            // Absent variables arrive as empty strings because optString returns "" for missing
            // keys.
            if (method.equals("trackPurchaseStart")) {
                // entitlementCategory is passed through PurchaseType.fromString as read, so a
                // missing category reaches it as an empty string.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START,
                        PurchaseType.fromString(variablesJSON.optString("entitlementCategory")),
                            // entitlementCategory
                        variablesJSON.optString("productId"), // productId
                        "",
                        variablesJSON.optString("folioManifestId"), // folioManifestId
                        "",
                        null,
                        null,
                        variablesJSON.optString("screenId"), // screenId
                        variablesJSON.optString("stackId"), // stackId
                        variablesJSON.optString("stackTitle"), // stackTitle
                        variablesJSON.optString("customVariable1"), // customVariable1
                        variablesJSON.optString("customVariable2"), // customVariable2
                        variablesJSON.optString("customVariable3"), // customVariable3
                        variablesJSON.optString("customVariable4"), // customVariable4
                        variablesJSON.optString("customVariable5"), // customVariable5
                        variablesJSON.optString("customVariable6"), // customVariable6
                        variablesJSON.optString("customVariable7"), // customVariable7
                        variablesJSON.optString("customVariable8"), // customVariable8
                        variablesJSON.optString("customVariable9"), // customVariable9
                        variablesJSON.optString("customVariable10")); //customVariable10
            } else if (method.equals("trackPurchaseComplete")) {
                // Same argument layout as the start branch, with purchasePrice filled in from the
                // variables.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE,
                        PurchaseType.fromString(variablesJSON.optString("entitlementCategory")),
                            // entitlementCategory
                        variablesJSON.optString("productId"), // productId
                        "",
                        variablesJSON.optString("folioManifestId"), // folioManifestId
                        variablesJSON.optString("purchasePrice"), // purchasePrice
                        null,
                        null,
                        variablesJSON.optString("screenId"), // screenId
                        variablesJSON.optString("stackId"), // stackId
                        variablesJSON.optString("stackTitle"), // stackTitle
                        variablesJSON.optString("customVariable1"), // customVariable1
                        variablesJSON.optString("customVariable2"), // customVariable2
                        variablesJSON.optString("customVariable3"), // customVariable3
                        variablesJSON.optString("customVariable4"), // customVariable4
                        variablesJSON.optString("customVariable5"), // customVariable5
                        variablesJSON.optString("customVariable6"), // customVariable6
                        variablesJSON.optString("customVariable7"), // customVariable7
                        variablesJSON.optString("customVariable8"), // customVariable8
                        variablesJSON.optString("customVariable9"), // customVariable9
                        variablesJSON.optString("customVariable10")); //customVariable10
            } else if (method.equals("trackCustomEvent")) {

                // analyticsEvent is read from the event object itself, not from its variables.
                // optString yields "" when the key is missing, so the lookup gets a non-null name
                // and returns null.
                TrackEventType eventType = getCustomEventType(eventJSON.optString("analyticsEvent"));

                // Unrecognised custom event names are dropped here without any log entry, unlike
                // unknown methods.
                if (eventType != null) {
                    _trackerService.trackCustom(eventType,
                             variablesJSON.optString("productId"), // productId
                             variablesJSON.optString("folioManifestId"), // folioManifestId
                             variablesJSON.optString("purchasePrice"), // purchasePrice
                             variablesJSON.optString("screenId"), // screenId
                             variablesJSON.optString("stackId"), // stackId
                             variablesJSON.optString("stackTitle"), // stackTitle
                             variablesJSON.optString("customVariable1"), // customVariable1
                             variablesJSON.optString("customVariable2"), // customVariable2
                             variablesJSON.optString("customVariable3"), // customVariable3
                             variablesJSON.optString("customVariable4"), // customVariable4
                             variablesJSON.optString("customVariable5"), // customVariable5
                             variablesJSON.optString("customVariable6"), // customVariable6
                             variablesJSON.optString("customVariable7"), // customVariable7
                             variablesJSON.optString("customVariable8"), // customVariable8
                             variablesJSON.optString("customVariable9"), // customVariable9
                             variablesJSON.optString("customVariable10")); //customVariable10
                }
            } else {
                // Reached only when method, event and variables were all present but the method
                // name matched none of the three branches.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            // Catches the missing-key failures from the three required reads above; nothing is
            // tracked in that case.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    // PRIVATE METHODS - - - -

    private TrackEventType getCustomEventType(String jsonEventName) {
        // Exact, case-sensitive match against ten fixed names. "customEvent3" maps to
        // CUSTOM_EVENT3, while "CustomEvent3", "customEvent11" and "" all leave the result null.
        TrackEventType eventType = null;

        // Guards against a null argument; call passes an optString result, which is never null.
        if (jsonEventName != null) {
            if (jsonEventName.equals("customEvent1")) {
                eventType = TrackEventType.CUSTOM_EVENT1;
            } else if (jsonEventName.equals("customEvent2")) {
                eventType = TrackEventType.CUSTOM_EVENT2;
            } else if (jsonEventName.equals("customEvent3")) {
                eventType = TrackEventType.CUSTOM_EVENT3;
            } else if (jsonEventName.equals("customEvent4")) {
                eventType = TrackEventType.CUSTOM_EVENT4;
            } else if (jsonEventName.equals("customEvent5")) {
                eventType = TrackEventType.CUSTOM_EVENT5;
            } else if (jsonEventName.equals("customEvent6")) {
                eventType = TrackEventType.CUSTOM_EVENT6;
            } else if (jsonEventName.equals("customEvent7")) {
                eventType = TrackEventType.CUSTOM_EVENT7;
            } else if (jsonEventName.equals("customEvent8")) {
                eventType = TrackEventType.CUSTOM_EVENT8;
            } else if (jsonEventName.equals("customEvent9")) {
                eventType = TrackEventType.CUSTOM_EVENT9;
            } else if (jsonEventName.equals("customEvent10")) {
                eventType = TrackEventType.CUSTOM_EVENT10;
            }
        }

        return eventType;
    }

}
