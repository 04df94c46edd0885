/*
 * Connects library content in a WebView to eight injected API services, registering each under its
 * own name and answering to the LibraryAPIReady and LibraryAPIActions bridge events.
 */
package com.adobe.symp15.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {

    @Inject
    AuthenticationApi _authenticationApi;
    @Inject
    LibraryApi _libraryApi;
    @Inject
    TransactionApi _transactionApi;
    @Inject
    DialogApi _dialogApi;
    @Inject
    DeviceApi _deviceApi;
    @Inject
    SettingsApi _settingsApi;
    @Inject
    ConfigurationApi _configurationApi;
    @Inject
    AnalyticsApi _analyticsApi;

    public LibraryApiMediator(WebView webView) {
        // super(webView) asks the application graph to inject this object, so the fields read
        // below should already be set; an initializer on those fields would run after super() and
        // wipe them.
        super(webView);

        // Register the API services available to library content.
        _services.put(_authenticationApi.getName(), _authenticationApi);
        _services.put(_libraryApi.getName(), _libraryApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_settingsApi.getName(), _settingsApi);
    }

    @Override
    protected String getJsApiReadyEventType() { return "LibraryAPIReady"; }

    @Override
    protected String getJsApiActionsEventType() { return "LibraryAPIActions"; }
}
