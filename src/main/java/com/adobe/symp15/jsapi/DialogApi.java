package com.adobe.symp15.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * The dialog service of the Library and Reading APIs. It has no values to initialize and no
 * actions the native viewer takes; it is registered so pages find the service under its name.
 */
@Singleton
public class DialogApi extends JsApiService {

    /**
     * Pages look the service up by this name, so changing it hides the service from them.
     */
    @Inject
    public DialogApi() {
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        // Null: the service has no values to initialize.
        return null;
    }
}
