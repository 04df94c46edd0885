package com.adobe.symp15.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per object graph; each call still returns a fresh client.
 */
@Singleton
public class WebViewClientFactory {
    @Inject
    public WebViewClientFactory() {
        //DO NOT REMOVE THIS CONSTRUCTOR - it is actually used by dagger
    }

    /**
     * Each WebView needs its own client instance.
     */
    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }

}
