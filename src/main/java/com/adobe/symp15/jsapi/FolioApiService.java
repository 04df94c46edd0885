package com.adobe.symp15.jsapi;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the services that hand folios to JS content: the JSON of a folio, and the folio's
 * property changes forwarded as updates while its signals are watched.
 */
public abstract class FolioApiService extends JsApiService {

    /**
     * The handler watching each folio. Signals hold their handlers weakly, so this map keeps them
     * alive until removeFolioSignals.
     */
    private final Map<Folio, Signal.Handler<List<PropertyChange<Folio>>>> _folioHandlers =
            new HashMap<Folio, Signal.Handler<List<PropertyChange<Folio>>>>();

    protected FolioApiService() {
    }

    /**
     * Called by subclasses before they subscribe to anything; folios watched by an earlier
     * activation stop being watched.
     */
    protected void init() {
        // The map is shared with addFolioSignals and removeFolioSignals, so it is only read or
        // changed under this lock.
        synchronized (_folioHandlers) {
            for (Map.Entry<Folio, Signal.Handler<List<PropertyChange<Folio>>>> entry : _folioHandlers.entrySet()) {
                // Each handler is taken off its signal before the map is cleared. Clearing the map
                // alone would leave it registered, still forwarding changes.
                entry.getKey().getChangedSignal().remove(entry.getValue());
            }
            _folioHandlers.clear();
        }
    }

    /**
     * Sends one folio's changed properties, {name: newValue, ...}, to the JS content.
     */
    protected abstract void sendFolioUpdate(JSONObject update, Folio changedFolio) throws JSONException;

    /**
     * Starts forwarding the folio's changes; a null folio or one already watched is ignored.
     */
    protected void addFolioSignals(final Folio folio) {
        if (folio == null) {
            return;
        }
        // The handler is built outside the lock. It is simply dropped if the folio turns out to be
        // watched already.
        Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                onFolioChanged(folio, changes);
            }
        };
        synchronized (_folioHandlers) {
            // Keeps one handler per folio, so each change is sent to the page once.
            if (_folioHandlers.containsKey(folio)) {
                return;
            }
            _folioHandlers.put(folio, handler);
        }
        // The map entry comes first, so a removeFolioSignals running meanwhile can find and remove
        // this handler. The signal call stays outside the lock.
        folio.getChangedSignal().add(handler);
    }

    /**
     * Stops forwarding the folio's changes; a null folio or one not watched is ignored.
     */
    protected void removeFolioSignals(Folio folio) {
        if (folio == null) {
            return;
        }
        Signal.Handler<List<PropertyChange<Folio>>> handler;
        synchronized (_folioHandlers) {
            // Only the map change needs the lock. The handler is taken off the signal afterwards.
            handler = _folioHandlers.remove(folio);
        }
        if (handler != null) {
            folio.getChangedSignal().remove(handler);
        }
    }

    /**
     * The folio as JS content sees it, or null for no folio. Keys are the folio's property names;
     * dates are milliseconds, the current operation is its transaction id, versions and dimensions
     * are strings.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        if (folio == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", toJsonValue(folio.getId()));
        json.put("canPurchase", folio.canPurchase());
        json.put("coverDate", toJsonValue(folio.getCoverDate()));
        json.put("date", toJsonValue(folio.getDate()));
        json.put("description", toJsonValue(folio.getDescription()));
        json.put("downloadSize", folio.getDownloadSize());
        json.put("entitlementType", toJsonValue(folio.getEntitlementType()));
        json.put("filter", toJsonValue(folio.getFilter()));
        json.put("folioFormatVersion", toJsonValue(folio.getFormatVersion()));
        json.put("folioNumber", toJsonValue(folio.getFolioNumber()));
        json.put("hasSections", folio.hasSections());
        json.put("isFree", folio.isFree());
        json.put("isRightBinding", folio.isRightBinding());
        json.put("isViewable", folio.isViewable());
        json.put("issueId", toJsonValue(folio.getIssueId()));
        json.put("landscapePreviewVersion", folio.getLandscapePreviewVersion());
        json.put("lastUpdated", toJsonValue(folio.getLastUpdated()));
        json.put("magazineTitle", toJsonValue(folio.getMagazineTitle()));
        json.put("orientation", toJsonValue(folio.getSupportedOrientations()));
        json.put("portraitPreviewVersion", folio.getPortraitPreviewVersion());
        json.put("price", toJsonValue(folio.getPrice()));
        json.put("productId", toJsonValue(folio.getProductId()));
        json.put("subpath", toJsonValue(folio.getSubpath()));
        json.put("subscriberId", toJsonValue(folio.getSubscriberId()));
        json.put("subscriberType", toJsonValue(folio.getSubscriberType()));
        json.put("targetDimensions", toJsonValue(folio.getTargetDimensions()));
        json.put("targetViewerVersion", toJsonValue(folio.getTargetViewerVersion()));

        json.put("canArchive", folio.canArchive());
        json.put("canDownload", folio.canDownload());
        json.put("canUpdate", folio.canUpdate());
        json.put("currentServerVersion", folio.getCurrentServerVersion());
        json.put("currentStateChangingOperation", toJsonValue(folio.getCurrentStateChangingOperation()));
        json.put("installedVersion", folio.getInstalledVersion());
        json.put("isInstalled", folio.isInstalled());
        json.put("localStorageId", toJsonValue(folio.getLocalStorageId()));
        json.put("localRoot", toJsonValue(folio.getRoot()));
        return json;
    }

    private void onFolioChanged(Folio folio, List<PropertyChange<Folio>> changes) {
        try {
            JSONObject update = new JSONObject();
            // The whole batch goes out as one update. A property changed twice keeps its last
            // value, since put replaces the key. An empty list still sends an empty update.
            for (PropertyChange<Folio> change : changes) {
                String name = change.getPropertyName();
                // The model calls it formatVersion; the folio JSON, like the SDK, folioFormatVersion.
                if (name.equals("formatVersion")) {
                    name = "folioFormatVersion";
                }
                update.put(name, toJsonValue(change.getNewValue()));
            }
            sendFolioUpdate(update, folio);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Converts a value to what JSONObject accepts. Examples: null becomes JSONObject.NULL, so the
     * key is still sent; new Date(1000) becomes 1000; a File becomes its absolute path; any other
     * type becomes its toString().
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Operation) {
            // The id goes through the same conversion, so a null id is sent as JSONObject.NULL.
            return toJsonValue(((Operation<?>) value).getId());
        } else if (value instanceof File) {
            return ((File) value).getAbsolutePath();
        }
        return value.toString();
    }
}
