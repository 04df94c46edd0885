/*
 * Viewer event bridge. DpsWebViewClient injects it when a page has finished loading, after
 * replacing the placeholder passed in at the end of this file with true (API 15) or false.
 *
 * 1. Makes sure window._adobedps_event_bridge exists (as adobe_event_bridge_early.js sets it up)
 *    and has been announced to the native JS API bridge.
 * 2. Forwards the page's touch events to the viewer, so that it can tell whether a gesture belongs
 *    to the page or to folio navigation:
 *      _adobedps_native_overlay.jsEvent(type, x, y, dx, dy, consumed)
 *    type: touchstart, touchmove, touchend, touchcancel or touchleave; x, y: where the touch
 *    started; dx, dy: how far it has moved since; consumed: whether the page called
 *    preventDefault() on an event of this touch sequence. On API 15 a move the page did not
 *    consume also counts as consumed when the viewer says the page can scroll that way
 *    (_adobedps_native_overlay.api15CanScroll).
 */
(function (isApi15) {
    var bridge = window._adobedps_event_bridge;
    if (!bridge) {
        var listeners = [];
        bridge = {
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
    }

    var overlay = window._adobedps_native_overlay;
    if (!overlay || bridge.touchForwarding) {
        return;
    }
    bridge.touchForwarding = true;

    var startX = 0, startY = 0, consumedInSequence = false;

    function touchPoint(e) {
        var t = (e.changedTouches && e.changedTouches[0]) || (e.touches && e.touches[0]);
        return t ? { x: Math.round(t.clientX), y: Math.round(t.clientY) } : null;
    }

    function forward(type, e) {
        var p = touchPoint(e) || { x: startX, y: startY };
        if (type === "touchstart") {
            startX = p.x;
            startY = p.y;
            consumedInSequence = false;
        }
        var dx = p.x - startX, dy = p.y - startY;
        if (e.defaultPrevented) {
            consumedInSequence = true;
        }
        var consumed = consumedInSequence;
        if (isApi15 && type === "touchmove" && !consumed) {
            consumed = !!overlay.api15CanScroll(startX, startY, dx, dy);
        }
        overlay.jsEvent(type, startX, startY, dx, dy, consumed);
    }

    /* Listeners on window in the bubble phase run after the page's own handlers, so */
    /* defaultPrevented tells whether the page took the event. */
    ["touchstart", "touchmove", "touchend", "touchcancel", "touchleave"].forEach(function (type) {
        window.addEventListener(type, function (e) { forward(type, e); }, false);
    });
})(VALUE_FROM_JAVA__IS_API_15);
