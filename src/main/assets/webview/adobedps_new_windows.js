/*
 * New windows, injected by DpsWebViewClient when a page has finished loading. A web view has no
 * second window, so whatever the page would open in a new one goes to the viewer instead:
 *   _adobedps_native_overlay.openInNewWindow(url)
 * which handles navto:, goto:, file:, http(s): and hands other schemes to other apps.
 * - window.open(url)
 * - clicks on links whose target (or the document's <base target>) names another window.
 */
(function () {
    var overlay = window._adobedps_native_overlay;
    if (!overlay || window._adobedps_new_windows) {
        return;
    }
    window._adobedps_new_windows = true;

    function absoluteUrl(url) {
        var a = document.createElement("a");
        a.href = url;
        return a.href;
    }

    window.open = function (url) {
        if (url) {
            overlay.openInNewWindow(absoluteUrl(String(url)));
        }
        return null;
    };

    function opensNewWindow(link) {
        var target = link.getAttribute("target");
        if (target === null) {
            var base = document.querySelector("base[target]");
            target = base ? base.getAttribute("target") : "";
        }
        target = target.toLowerCase();
        return target !== "" && target !== "_self" && target !== "_parent" && target !== "_top";
    }

    /* Bubble phase on the document: the page's own click handlers have run by then. */
    document.addEventListener("click", function (e) {
        if (e.defaultPrevented) {
            return;
        }
        var node = e.target;
        while (node && !(node.nodeType === 1 && (node.tagName === "A" || node.tagName === "AREA"))) {
            node = node.parentNode;
        }
        if (!node || !node.getAttribute("href") || !opensNewWindow(node)) {
            return;
        }
        e.preventDefault();
        overlay.openInNewWindow(node.href);
    }, false);
})();
