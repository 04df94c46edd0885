package com.adobe.symp15.jsapi;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * This is an abstract class for API Services that can be shared between interactive documents.
 */
public abstract class JsApiService {
    protected boolean _active = false;
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

    public abstract String getName();
    protected abstract JSONObject getInitJson();

    /**
     * Some APIs will want to perform actions the first time a given API is activated.  For example,
     * LibraryApi subscribes to library changes when it is first activated.
     * @return The JSONObject which will be used in the initialization of the API.
     */
    public JSONObject onActivate() {
        return getInitJson();
    }

    /**
     * This method is our "real" activation method based on whether the API is already in use.
     * The first mediator to activate the service triggers onActivate(); subsequent mediators
     * get the same initialization JSON.
     * @param mediator The JsApiMediator which is activating the service.
     * @return The JSONObject used to initialize the API in the JS content.
     */
    public JSONObject activate(JsApiMediator mediator) {
        JSONObject initJson = null;
        _mediators.add(mediator);

        // If this is the first mediator registered, let the service set itself up.
        if(_active == false) {
            _active = true;
            initJson = onActivate();
        } else {
            initJson = getInitJson();
        }

        return initJson;
    }

    /**
     * Removes a mediator whose document has closed, so that it gets no more updates. The service
     * stays set up for the other mediators.
     * @param mediator The JsApiMediator whose document has closed.
     */
    public void deactivate(JsApiMediator mediator) {
        _mediators.remove(mediator);
    }

    public void processAction(JsApiAction action) {
        if(action.action.equals("add")) {
            add(action);
        } else if(action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    protected void add(JsApiAction action) {}
    protected void call(JsApiAction action) {}

    protected void sendUpdate(JSONObject change) {
        sendUpdate(change, null);
    }

    protected void sendUpdate(JSONObject change, String relativePath) {
        if(_active == true) {
            String name = getName();

            String path = Strings.isNullOrEmpty(relativePath)
                        ? name
                        : (name + "." + relativePath);

            for (JsApiMediator mediator : _mediators) {
                mediator.sendJsonUpdate(change, path);
            }
        }
    }
}
