package com.adobe.symp15.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.Version;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives inbound messages from a WebView bridge, and sends outgoing messages to
 * the bridge when the Native API services update.
 */
public class JsApiMediator {
    @Inject
    ThreadUtils _threadUtils;

    // Message length above which partial input would apply.
    public static int MESSAGE_CHUNK_SIZE = 1 << 20;

    // A Map of the NativeApiService names and the services themselves.
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;

    private WebView _webView = null;

    public JsApiMediator(WebView webView) {
        _webView = webView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // Called from the JS bridge with a JSON object or an array of JSON objects.
    @JavascriptInterface
    public void out(String jsonArrayString) {
        try {
            Object json = new JSONTokener(jsonArrayString).nextValue();

            if (json instanceof JSONArray) {
                JSONArray events = (JSONArray) json;
                for (int i = 0, length = events.length(); i < length; i++) {
                    processJson(events.getJSONObject(i));
                }
            } else if (json instanceof JSONObject) {
                processJson((JSONObject) json);
            }

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", jsonArrayString);
        }
    }

    public void sendJsonUpdate(JSONObject changeSignalMessage, String path) {
        try {
            changeSignalMessage.put("path", path);
            JSONArray onMain = new JSONArray();
            onMain.put(changeSignalMessage);
            sendToBridge(onMain, "_update");
        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }

    protected String getJsApiReadyEventType() { return ""; }
    protected String getJsApiActionsEventType() { return ""; }

    /**
     * Fetch the initial values from the native API and send them to the document.
     */
    private void initializeServices() {
        JSONArray serviceJson = new JSONArray();

        for(JsApiService service : _services.values()) {
            JSONObject serviceParams = service.activate(this);
            if(serviceParams != null) {
                serviceJson.put(serviceParams);
            }
        }

        sendToBridge(serviceJson, "_initialize");
    }

    /**
     * Takes this document off the services, which then send it no more updates. A new ready event
     * from the bridge activates them again.
     */
    public void deactivateServices() {
        for(JsApiService service : _services.values()) {
            service.deactivate(this);
        }
    }

    /**
     * Parse the JSON.  We need to look for some special JSON messages, like init messages,
     * but most messages will be passed to the API services.
     * @param json A JSON object received from the bridge
     * @throws JSONException
     */
    private void processJson(JSONObject json) throws JSONException {
        JSONObject incomingJson = json.getJSONObject("event");
        String type = incomingJson.getString("type");

        if(type.equals("BridgeInitialized")) {
            // Bridge is live; remember where it can be reached.
            _bridgeLocation = incomingJson.getString("bridgeLocation");
        } else if(type.equals(getJsApiReadyEventType())) {
            // Capture the version, which will affect how communication is done, and the id, which
            // is used to identify the communication.
            _apiVersion = Version.fromString(incomingJson.getString("version"));
            _apiId = incomingJson.getString("id");

            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);

            // Send the initial JSON of all services.
            initializeServices();
        } else if( type.equals(getJsApiActionsEventType())) {
            // The document actions
            JSONArray jsonArray = incomingJson.getJSONArray("actions");
            int numActions = jsonArray.length();

            for(int i = 0; i < numActions; i++) {
                JsApiAction action = new JsApiAction(jsonArray.getJSONObject(i));

                if(_services.containsKey(action.getDestination())) {
                    _services.get(action.getDestination()).processAction( action );
                }
            }
        }
    }


    /**
     * Whether the bridge API supports partial input.
     * @return true if the API version is newer than 1.0.
     */
    private boolean canSendPartialInput() {
        if(_canSendPartialInput == null) {
            _canSendPartialInput = _apiVersion.compareTo(new Version( 1, 0 )) > 0;
        }

        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray messages, String targetName) {
        final String messageString = messages.toString();
        final int chunkSize = MESSAGE_CHUNK_SIZE;

        // Partial input is not implemented; the whole message is sent either way.
        if(canSendPartialInput() && messageString.length() > chunkSize) {
        }

        _threadUtils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        _webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString, targetName));
                    }
                }
        );


    }

    public String getId() {
        return _apiId;
    }
}
