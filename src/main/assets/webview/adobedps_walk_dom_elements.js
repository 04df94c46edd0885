/*
 * DOM walker, injected by DpsWebViewClient when a page has finished loading. The viewer reads
 * nothing back from it; it only provides
 *   window._adobedps_walk_dom(root, visit)
 * which calls visit(element) for root and every element below it, depth first, and does not
 * descend below an element for which visit returns false.
 */
(function () {
    if (window._adobedps_walk_dom) {
        return;
    }
    window._adobedps_walk_dom = function (root, visit) {
        if (!root || root.nodeType !== 1) {
            return;
        }
        if (visit(root) === false) {
            return;
        }
        for (var child = root.firstElementChild; child; child = child.nextElementSibling) {
            window._adobedps_walk_dom(child, visit);
        }
    };
})();
