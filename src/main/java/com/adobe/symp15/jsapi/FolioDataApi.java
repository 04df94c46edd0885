package com.adobe.symp15.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * The folio data service of the Reading API. It has no values to initialize and no actions the
 * native viewer takes; the current folio's data goes out through ReadingApi.
 */
@Singleton
public class FolioDataApi extends JsApiService {

    @Inject
    public FolioDataApi() {
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        // Null: the service has no values to initialize.
        return null;
    }
}
