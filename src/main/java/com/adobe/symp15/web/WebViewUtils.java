/*
 * Applies the settings a viewer WebView needs: DOM storage, a database store, JavaScript, and
 * remote debugging when the app is debuggable. All changes are made in place on the given view's
 * settings.
 */
package com.adobe.symp15.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {}

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void applyViewerConfig(final WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);

        // Using a deprecated API, but we'll keep it for now
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat the database path is set explicitly. getDir with mode 0 (private)
            // creates the app's "webdb" directory, or returns it if it already exists.
            final File webDBDir = webView.getContext().getDir("webdb", 0);
            webView.getSettings().setDatabasePath(webDBDir.getPath());
        }

        // Database storage is turned on for every API level, even though the path is set only
        // below KitKat.
        webView.getSettings().setDatabaseEnabled(true);

        // Turn on javascript.
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Enable remote debugging for debuggable builds on OS versions >= KitKat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This is a static switch, so it turns on debugging for every WebView in the process,
            // not just this one. It runs only when the FLAG_DEBUGGABLE bit is set in the
            // application's flags.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
