/*
 * Loads and unloads an HtmlAssetView's content from lifecycle callbacks. Coming into view or near
 * posts a load, while going outside or exiting far posts an unload. Losing focus either marks the
 * view for a forced reload or unloads it. Every request first cancels any pending load or unload
 * on the view and then posts its own runnable, so only the latest request runs.
 */
package com.adobe.symp15.content.delegates;

import com.adobe.symp15.content.HtmlAssetView;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.signal.SignalFactory;

/**
 * An instance of a ContentLifecycleDelegate specific for
 * handling HtmlAssets' loading and unloading of assets,
 * posted to the view so that only the latest request runs
 *
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
    private final HtmlAssetView _htmlAssetView;
    private final Object _loadContentLock = new Object();
    /**
     * Fixed runnable instances, so removeCallbacks can find and cancel a pending load or unload by
     * identity.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };

    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(htmlAssetView, contentType, signalFactory);

        _htmlAssetView = htmlAssetView;
    }

    @Override
    public void onInView() {
        // The base class updates state and priority first, so the lifecycle state is already
        // current when the load is posted.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        //Only partial unloading, simply force a reload on focus back
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            // Reached for FAR, NEAR and IN_VIEW, the states after OUTSIDE in enum order; the
            // content is kept and only reloaded when next loaded.
            _htmlAssetView.forceNextReload();
        } else {
            // Reached for OUTSIDE and EXIT_FAR, where the content is unloaded fully.
            unloadContent();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void postExclusively(Runnable runnable) {
        // The lock keeps the cancel-then-post pair together, so two threads cannot interleave and
        // leave both a load and an unload pending.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        // Both runnables are removed whichever one is being posted: a load cancels a pending
        // unload and the reverse.
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
