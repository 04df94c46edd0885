/*
 * Viewer event bridge, early part. DpsWebViewClient injects it when a page starts loading.
 *
 * It sets up window._adobedps_event_bridge, the page side of the JS API bridge
 * (_adobedps_native_bridge, see jsapi.JsApiMediator), and announces it to the native side with a
 * "BridgeInitialized" event, so that native messages reach the page through
 *   window._adobedps_event_bridge.input(messages, target)
 * Page scripts:
 *   _adobedps_event_bridge.addListener(function (messages, target) { ... });
 *   _adobedps_event_bridge.out({"event": {"type": "ReadingAPIReady", "version": "1.0", "id": "page"}});
 * adobe_event_bridge.js (injected when the page has finished loading) sets the same object up if
 * this script did not run in the page, and adds the touch forwarding.
 */
(function () {
    if (window._adobedps_event_bridge) {
        return;
    }
    var listeners = [];
    var bridge = {
        /* Native -> page: called by JsApiMediator with a message array and a target name. */
        input: function (messages, target) {
            for (var i = 0; i < listeners.length; i++) {
                try {
                    listeners[i](messages, target);
                } catch (e) {
                    if (window.console) { console.error(e); }
                }
            }
        },
        addListener: function (listener) {
            listeners.push(listener);
        },
        removeListener: function (listener) {
            var i = listeners.indexOf(listener);
            if (i >= 0) { listeners.splice(i, 1); }
        },
        /* Page -> native: a message object or an array of them. False when the page has no native */
        /* bridge. */
        out: function (message) {
            var nativeBridge = window._adobedps_native_bridge;
            if (!nativeBridge) {
                return false;
            }
            nativeBridge.out(JSON.stringify(message));
            return true;
        }
    };
    window._adobedps_event_bridge = bridge;
    bridge.out({"event": {"type": "BridgeInitialized", "bridgeLocation": "window._adobedps_event_bridge"}});
})();
