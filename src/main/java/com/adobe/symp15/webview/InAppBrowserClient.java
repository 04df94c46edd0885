package com.adobe.symp15.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that keeps all navigation inside the WebView
 */
public class InAppBrowserClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Continue loading url
        view.loadUrl(url);
        // Loading the URL here and returning true keeps every link inside this WebView.
        return true;
    }

}
