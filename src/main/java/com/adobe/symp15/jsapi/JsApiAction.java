package com.adobe.symp15.jsapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action a page sends through the bridge: {"action": "add"|"call", "path": ..., "data": {...}}.
 * The path names the service first, e.g. transactionManager._allTransactions['id'].
 */
public class JsApiAction {
    public String action;
    public String path;
    public JSONObject data;

    /**
     * All three keys are required; a missing one throws.
     */
    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        // The data must be a JSON object; an array or a JSON null throws.
        data = json.getJSONObject("data");
    }

    /**
     * The name of the service the action is for: the path up to its first '.' or '['.
     */
    public String getDestination() {
        // Example: "transactionManager._allTransactions['id']" gives "transactionManager".
        // "a[0].b" gives "a". A path with neither separator is returned whole.
        int end = path.length();
        int dot = path.indexOf('.');
        int bracket = path.indexOf('[');
        if (dot >= 0) {
            end = dot;
        }
        if (bracket >= 0 && bracket < end) {
            end = bracket;
        }
        return path.substring(0, end);
    }
}
