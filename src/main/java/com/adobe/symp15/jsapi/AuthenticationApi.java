/*
 * Keeps the JavaScript side informed of sign-in state and lets it request the sign-in screen. The
 * init payload holds the path, the authenticated flag, the user name and the token, all built by
 * getUpdateJson. onActivate registers handlers for authentication changes and, only for an
 * EntitlementService provider, token changes. Each handler pushes a pathless update through
 * sendUpdate. call acts only on "displaySignIn", and only when the user is not authenticated.
 */
package com.adobe.symp15.jsapi;

import android.app.Activity;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the portions of the JavaScript Authentication API that are supported
 * on the native viewer side.
 */
@Singleton
public class AuthenticationApi extends JsApiService {

    private AuthenticationProvider _authenticationProvider;
    /**
     * Holds the handler created in onActivate; null until activation.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    /**
     * Stays null unless the provider is an EntitlementService, since only then is a token signal
     * subscribed.
     */
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    // API METHODS - - - -

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    // A null path means the update has no "path" key, because org.json's put with
                    // a null value removes the key. It still carries the flag, user name and
                    // token.
                    sendUpdate(getUpdateJson((String) null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        // Each onActivate call creates and adds a new handler instance.
        _authenticationProvider.getAuthenticationChangedSignal()
            .add(_authenticationChangedHandler);

        // Token updates are wired only for EntitlementService providers; other providers only
        // report authentication changes.
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String eventData) {
                    try {
                        // Send only the auth token in the update.
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };

            ((EntitlementService) _authenticationProvider).getTokenChangedChangedSignal()
                .add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    // PROTECTED API METHODS - - - -

    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonData = null;
        try {
            // Passing a non-null flag makes the init payload include isUserAuthenticated and
            // userName alongside the token.
            jsonData = getUpdateJson(getName(),
                    _authenticationProvider.isAuthenticated());

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return jsonData;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // A missing "method" key throws here and is only logged.
            String method = action.data.getString("method");

            // Only 'displaySignIn' is supported.
            if (method.equals("displaySignIn") && !_authenticationProvider.isAuthenticated()) {
                // Sign-in is shown only if the current activity is a LibraryActivity; otherwise,
                // and for already-authenticated users, the request is silently ignored.
                Activity currentActivity = MainApplication.getCurrentActivity();
                if (currentActivity instanceof LibraryActivity) {
                    // showAuthentication is run on the activity's UI thread, whichever thread call
                    // is invoked on.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ((LibraryActivity) currentActivity).showAuthentication();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    // PRIVATE METHODS - - - -

    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        // A null flag skips the authentication fields, giving {"update":{"token":"..."}} with no
        // path.
        return getUpdateJson(path, null);
    }

    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject update = new JSONObject();
        String token = null;
        String userName = null;
        // For non-entitlement providers token and userName stay null and are sent as empty
        // strings.
        boolean isEntitlementService = _authenticationProvider instanceof EntitlementService;

        if (isEntitlementService) {
            token = ((EntitlementService) _authenticationProvider).getToken();
            userName = ((EntitlementService) _authenticationProvider).getUserName();
        }

        // Null removes the key, so only the init payload, which passes getName(), contains "path".
        response.put("path", path);

        // Include authentication state (as well as user name) only if a value
        // for isAuthenticated is specified.
        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", ((userName == null) ? "" : userName));
        }

        // Always include the token; it is empty unless the provider is an entitlement service.
        update.put("token", ((token == null) ? "" : token));

        // The response shape is always {"path"?, "update":{...}}, with "token" present in every
        // case.
        response.put("update", update);

        return response;
    }

}
