/*
 * Configures a JsApiMediator for the reading API. The constructor registers the seven injected
 * services in the inherited _services collection, each under its own getName value. The two
 * overrides supply the event type names for the ready and actions events.
 */
package com.adobe.symp15.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * ReadingApiMediator is a JsApiMediator injected with all the services required by the
 * ReadingAPI.
 */
public class ReadingApiMediator extends JsApiMediator {

    @Inject ReadingApi _readingApi;
    @Inject TransactionApi _transactionApi;
    @Inject DialogApi _dialogApi;
    @Inject DeviceApi _deviceApi;
    @Inject ConfigurationApi _configurationApi;
    @Inject AnalyticsApi _analyticsApi;
    @Inject FolioDataApi _folioDataApi;

    public ReadingApiMediator(WebView view) {
        super(view);
        // The constructor reads the injected fields directly, so each one must already hold its
        // service when this body runs.
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }

    /**
     * Returns the event type name that marks the reading API as ready.
     */
    @Override protected String getJsApiReadyEventType() {
        return "ReadingAPIReady";
    }

    /**
     * Returns the event type name used for reading API actions.
     */
    @Override protected String getJsApiActionsEventType() {
        return "ReadingAPIActions";
    }
}
