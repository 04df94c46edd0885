/*
 * Publishes the library's folio collection to JavaScript content and keeps it current. On first
 * activation, onActivate builds the handlers, subscribes them to the folio map's add and remove
 * signals, calls addFolioSignals for each folio present, and returns the snapshot from
 * getInitJson. Later adds and removes go out as folioMap updates, and sendFolioUpdate sends one
 * folio's update under that folio's own path. Every update reaches all mediators that activated
 * the service.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {
    @Inject
    LibraryApi(LibraryModel library) {
        super();
        // Field initializers run after super() returns and before this assignment, so the null
        // initializer below doesn't undo it.
        _libraryModel = library;
    }

    private LibraryModel _libraryModel = null;

    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;

    public String getName() {return "libraryService";}

    public JSONObject onActivate() {
        // init must run first, otherwise both handler fields still hold null when they are added
        // to the signals.
        init();

        // subscribe to changes; when they come, dispatch to the JS content.
        SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();

        // Handlers are subscribed only here, on first activation, so if the model has no folio map
        // now, later adds and removes aren't forwarded.
        if(folioMap != null) {
            folioMap.getAddSignal().add(_folioAddedHandler);
            folioMap.getRemoveSignal().add(_folioRemovedHandler);

            for (Folio folio : folioMap.values()) {
                addFolioSignals(folio);
            }
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;

        // Send the collection of Folios to the JS content.
        try {
            initJson = new JSONObject();
            // The result has path libraryService and an update object whose folioMap key holds an
            // array of folio JSON.
            initJson.put("path", getName() );

            JSONObject valueObject = new JSONObject();
            JSONArray folioArray = new JSONArray();

            // Shallow copy, so we can iterate safely.
            SignalingMap<String, Folio> folios = _libraryModel.getFolios();
            Map<String, Folio> folioMap = folios != null ? folios.clone() : null;

            if ( folioMap != null ) {
                for (Folio folio : folioMap.values()) {
                    folioArray.put(getFolioJson(folio));
                }
            }

            valueObject.put("folioMap", folioArray);
            initJson.put("update", valueObject);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // JsApiMediator.initializeServices skips a null result, so this service then adds
            // nothing to the initial message.
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void init() {
        super.init();

        // set up add and remove commands
        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            public void onDispatch(List<Folio> message) {
                onFolioAdded(message);
            }
        };

        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            public void onDispatch(List<Folio> message) {
                onFolioRemoved(message);
            }
        };
    }

    protected void sendFolioUpdate(JSONObject update, Folio changedFolio)
            throws JSONException {
        JSONObject changeSignalMessage = new JSONObject();
        changeSignalMessage.put("update", update);
        // For a folio with id abc, sendUpdate prefixes the service name and the path becomes
        // libraryService.folioMap['abc'].
        sendUpdate(changeSignalMessage, "folioMap['" + changedFolio.getId() + "']");
    }

    private void sendFolioMapUpdate(JSONObject update) throws JSONException {
        // The add or remove object is sent as is, with path libraryService.folioMap.
        sendUpdate(update, "folioMap");
    }

    private void onFolioAdded(List<Folio> folios) {
        try {
            JSONObject update = new JSONObject();
            JSONArray valueArray = new JSONArray();

            for (Folio folio : folios) {
                // Each new folio is subscribed before its JSON is built, so its later changes
                // reach the content too.
                addFolioSignals(folio);
                valueArray.put(getFolioJson(folio));
            }

            update.put("add", valueArray);
            sendFolioMapUpdate(update);
        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }

    private void onFolioRemoved(List<Folio> folios) {
        try {
            JSONObject update = new JSONObject();
            JSONArray valueArray = new JSONArray();

            for (Folio folio : folios) {
                removeFolioSignals(folio);
                // Removals carry only folio ids, so removing folio abc sends a remove array
                // holding just abc.
                valueArray.put(folio.getId());
            }

            update.put("remove", valueArray);
            sendFolioMapUpdate(update);
        } catch (JSONException je) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }
}
