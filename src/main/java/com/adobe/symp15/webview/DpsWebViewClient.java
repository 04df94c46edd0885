/*
 * Controls page loading and script injection for the app's WebViews. shouldOverrideUrlLoading
 * blocks URIs that UriUtils cannot resolve and sends navto and goto schemes to
 * NavigationController; it lets everything else load. When each page other than about:blank starts
 * and finishes, scripts read from the app's assets under webview/ are injected into it. The
 * finished-page bridge script first has its placeholder replaced with an API-level flag, and then
 * the hosting DpsAbstractWebView is notified. Fields are injected from the application graph in
 * the constructor.
 */
package com.adobe.symp15.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject NetworkUtils _networkUtils;
    @Inject NavigationController _navigationController;
    
    /**
     * Injection happens during construction. This cast requires the app context to be a
     * MainApplication whose graph is ready.
     */
    public DpsWebViewClient() {
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String strUri) {
        
        boolean handled;
        
        // The resolvability check runs before the scheme checks, so a navto or goto URI that
        // UriUtils calls unresolvable is blocked rather than routed.
        final Uri uri = Uri.parse(strUri);
        
        // Block urls that cannot be resolved
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", strUri);
            // Returning true cancels the load, so an unresolvable link does nothing visible.
            handled = true;
        }
        
        // Handle navto and goto uris
        else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
            // Scheme matching ignores case, so a link starting with "NAVTO:" is routed the same
            // way.
            handled = true;
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
            handled = true;
        } else {
        
            // Allow the webview to display.
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", strUri);
            // Returning false lets the WebView load the URL itself.
            handled = false;
        }
        
        return handled;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
            final String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description,
                failingUrl);

        // The base class handling still runs after the error is logged.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

        // If blank page return immediately
        if (url.equals("about:blank")) { return; }

        // Blank pages return before this log and get no scripts. Every other page gets the early
        // bootstrap as soon as it starts loading, ahead of the full bridge injected on finish.
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

        // Inject Adobe Event bridge js bootstrap
        final String adobe_event_bridge_bootstrap = readFile(view, "webview/adobe_event_bridge_early.js");
        injectJavascript(view, adobe_event_bridge_bootstrap);

    }

    @Override
    public void onPageFinished(final WebView view, final String url) {

        // Unlike onPageStarted, this logs about:blank too, because the log comes before the
        // blank-page check.
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // If blank page return immediately
        if (url.equals("about:blank")) { return; }

        // Inject Adobe Event Bridge js
        String adobe_event_bridge = readFile(view, "webview/adobe_event_bridge.js");
        // The flag is true below API 16, e.g. SDK_INT 15 gives "true" and SDK_INT 19 gives
        // "false". replace swaps every occurrence of the placeholder in the script text.
        boolean is_api_15 = Build.VERSION.SDK_INT >= 16 ? false : true;
        String is_api_15_str = Boolean.toString(is_api_15);
        adobe_event_bridge = adobe_event_bridge.replace("VALUE_FROM_JAVA__IS_API_15", is_api_15_str);
        // Scripts go in a fixed order: the bridge, then the DOM walk, then the new-window script.
        injectJavascript(view, adobe_event_bridge);

        // Inject DOM Walk js
        final String walkDomString = readFile(view, "webview/adobedps_walk_dom_elements.js");
        injectJavascript(view, walkDomString);

        // Manipulate new windows
        final String manipulateNewWindowsString = readFile(view, "webview/adobedps_new_windows.js");
        // After the last injection the view is cast to DpsAbstractWebView and notified, so this
        // client expects that view type.
        injectJavascript(view, manipulateNewWindowsString);
        
        ((DpsAbstractWebView)view).onPageFinished();
    }
   
    @SuppressLint("NewApi")
    private void injectJavascript(final WebView view, final String script) {
        // Below API 19 a script runs by loading it as a javascript: URL. From 19 on,
        // evaluateJavascript runs it with no result callback.
        if (Build.VERSION.SDK_INT < 19) {
            view.loadUrl("javascript:" + script);
        } else {
            view.evaluateJavascript(script, null);
        }
    }
    
    private String readFile(final WebView view, final String fname) {
        // The Closer closes the registered asset stream in the finally block, whether the read
        // succeeded or failed.
        final Closer closer = Closer.create();
        try {
            final InputStream is = closer.register(view.getContext().getAssets().open(fname));
            // The whole asset is decoded as UTF-8 into one string.
            return CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fname);
            // On a read failure the error is logged and null is returned.
            return null;
        }
        finally {
            try {
                // Errors from closing are swallowed, so they cannot replace the returned text or
                // the logged read error.
                closer.close();
            } catch (IOException e) {
                // swallow
            }
        }
    }
}
