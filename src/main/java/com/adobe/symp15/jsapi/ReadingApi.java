/*
 * Publishes the folio currently being viewed to JavaScript content under the readingService path.
 * On first activation, onActivate creates the handler, calls addFolioSignals on the current folio,
 * subscribes to the view model's current-folio-changed signal, and returns the snapshot from
 * getInitJson. When the current folio changes, signals move from the old folio to the new one and
 * the new snapshot goes to all mediators, while changes within the folio go out under
 * currentFolio.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Reading API connects the JsApi calls to the FolioViewModel and exposes
 * the Folio currently being viewed.
 */
@Singleton
public class ReadingApi extends FolioApiService {
    private FolioViewModel _folioViewModel;

    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    @Inject
    public ReadingApi(FolioViewModel folioViewModel) {
        super();

        _folioViewModel = folioViewModel;
    }


    public String getName() { return "readingService"; }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;

        try {
            Folio viewingFolio = getCurrentFolio();
            // The result has path readingService and an update whose currentFolio holds the
            // folio's JSON; a JSONException yields null, which the mediator leaves out of its
            // initial message.
            initJson = getFolioUpdateJson(viewingFolio);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    public JSONObject onActivate() {
        // init must come before the add below, or a null handler would be registered.
        init();

        Folio currentFolio = getCurrentFolio();
        addFolioSignals(currentFolio);

        // Register the signals
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject changeSignalJson, Folio changedFolio) throws JSONException {
        JSONObject changeSignalMessage = new JSONObject();
        changeSignalMessage.put("update", changeSignalJson);
        // changedFolio is not used: only one folio is exposed, so every per-folio change goes to
        // readingService.currentFolio.
        sendUpdate(changeSignalMessage, "currentFolio");
    }

    @Override
    protected void init() {
        super.init();

        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> message) {
                onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

    private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
        removeFolioSignals(oldFolio);
        // A change to no folio only drops the old subscriptions, and the content keeps its last
        // currentFolio value.
        if ( newFolio != null ) {
            addFolioSignals(newFolio);

            // send change to bridge
            JSONObject update = null;

            try {
                update = getFolioUpdateJson(newFolio);
                sendUpdate(update);
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    private JSONObject getFolioUpdateJson(Folio newFolio)
                throws JSONException {
        JSONObject initJson = new JSONObject();
        initJson.put("path", getName());

        JSONObject currentFolioUpdate = new JSONObject();
        currentFolioUpdate.put("currentFolio", getFolioJson(newFolio));
        initJson.put("update", currentFolioUpdate);
        return initJson;
    }
}
