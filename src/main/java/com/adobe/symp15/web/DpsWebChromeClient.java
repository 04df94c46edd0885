/*
 * Routes WebView page events into the app log and answers some browser requests. Console messages
 * are logged at a level that matches their JavaScript severity. Alerts are always logged, and
 * unless setJsAlertsEnabled(true) was called they are confirmed without a dialog. Database quota
 * requests are granted by enlarging the quota. The alert switch is the only state, and it is read
 * on every alert.
 */
package com.adobe.symp15.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {
    
    /**
     * While false, onJsAlert confirms each alert itself, so no dialog is shown.
     */
    private boolean _jsAlertsEnabled = false;
    
    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Each console level maps to one log call: ERROR to e, LOG to i, WARNING to w, and any
        // other level to d. All four use one format that puts the message on its own line with the
        // source below it, e.g. "x is undefined" then "    at page.js:12".
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(
                    DpsLogCategory.WEBVIEW, 
                    "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(), 
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(
                    DpsLogCategory.WEBVIEW, 
                    "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(), 
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(
                    DpsLogCategory.WEBVIEW, 
                    "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(), 
                    consoleMessage.lineNumber());
        } else {
            // debug or tip
            DpsLog.d(
                    DpsLogCategory.WEBVIEW, 
                    "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(), 
                    consoleMessage.lineNumber());
        }
        // Returning true tells the WebView the message was handled, so it does not also write it
        // to its own console output.
        return true;
    }
    
    /**
     * Default behavior is disabling.  Can be toggled via setJsAlertsEnabled
     */
    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        
        // Intercept and log to console, confirm result
        if (!_jsAlertsEnabled) {
            // Confirming resolves the script's pending alert() call, and returning true stops the
            // WebView from showing its own dialog.
            result.confirm();
            return true;
        }
        
        // Returning false lets the WebView fall back to its default alert handling.
        return false;
    }
    
    @Override
    public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
            final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater updater) {
        // The new quota is twice the estimate and ignores currentQuota and totalUsedQuota, e.g. an
        // estimatedSize of 5 MB grants 10 MB.
        final long newQuota = 2*estimatedSize;
        updater.updateQuota(newQuota);
    }
    
    public void setJsAlertsEnabled(final boolean enabled) {
        _jsAlertsEnabled = enabled;
    }
}
