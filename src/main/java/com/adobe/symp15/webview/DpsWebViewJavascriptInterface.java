/*
 * Exposes Java methods to page scripts through @JavascriptInterface, with one instance per web
 * overlay id. openInNewWindow sorts a requested URL by scheme. navto and goto go to
 * NavigationController on the UI thread, and file and http URIs go to handleUri. Anything else
 * goes to ExternalIntentHandler with analytics for this overlay. jsEvent and api15CanScroll
 * forward touch events and scroll queries to the JavascriptEventHandler given at construction.
 */
package com.adobe.symp15.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.UriUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {
    
    @Inject NavigationController _navigationController;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;
    
    /**
     * Never null, because the constructor rejects a null handler.
     */
    private JavascriptEventHandler _handler;
    /**
     * Passed along for analytics when a URI is handed to an external app; the constructor does not
     * check it for null.
     */
    private String _webOverlayId;
    
    public DpsWebViewJavascriptInterface(final JavascriptEventHandler jsEventHandler, final String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        // Injection has already run when this check throws.
        if (jsEventHandler == null) { throw new IllegalArgumentException("Handler cannot be null."); }
        _handler = jsEventHandler;
        _webOverlayId = webOverlayId;
    }
    
    @JavascriptInterface
    public void openInNewWindow(final String strUrl) {
        // A null or empty URL is ignored without logging.
        if (!Strings.isNullOrEmpty(strUrl)) {

            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", strUrl);
            
            final Uri uri = Uri.parse(strUrl);

            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // Android calls JavascriptInterface methods on a WebView background thread, so
                // navigation is posted to the UI thread.
                _threadUtils.runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                _navigationController.handleNavToUri(uri);
                            }
                            
                        }
                );
            }
            
            else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                _navigationController.handleGoToUri(uri);
                            }
                            
                        }
                );
            }
            
            else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                
                // This call runs directly on the calling thread, with true as the second argument.
                _navigationController.handleUri(uri, true);
            }
            else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                // An error is logged only when handleUriWithAnalytics returns false, that is, when
                // nothing took the URI.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", strUrl);
            }
        }
    }
    
    @JavascriptInterface
    public void jsEvent(final String type, final int x, final int y, final int clientX, final int clientY, final boolean cancelable) {
        // The log shows the type, x, y and cancelable, but not clientX or clientY.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s",
                type, x, y, cancelable);
        
        // All six values are forwarded unchanged, on the calling thread.
        _handler.onJSEvent(type, x, y, clientX, clientY, cancelable);
    }

    @JavascriptInterface
    public boolean api15CanScroll(final int direction, final int x, final int y, final int threshold) {
        // The handler's answer goes back to the script synchronously as a boolean.
        return _handler.canScroll(direction, x, y, threshold);
    }
}
