package com.adobe.symp15.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.adobe.symp15.content.overlays.OverlayLifecycleDelegate;
import com.adobe.symp15.content.overlays.web.WebOverlayView;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * A variant of OverlayLifecycleDelegate targeted at responding to auto-start
 * events and triggering content loading and unloading, posted to the view
 * so that only the latest request runs.
 *
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

    private final WebOverlayView _webOverlayView;
    private final Object _loadContentLock = new Object();
    private Runnable _loadRunnable = new Runnable() {
        @Override public void run() {_webOverlayView.loadContent();}
    };
    private Runnable _unloadRunnable = new Runnable() {
        @Override public void run() {_webOverlayView.unloadContent();}
    };

    final private int _autoStartDelay;
    final private boolean _shouldAutoStart;

    WebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean shouldAutoStart, final int autoStartDelay, Executor callbackExecutor, final ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, callbackExecutor, activityLifecycleService, signalFactory);

        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

        if(_shouldAutoStart) {
            // the tracker wants a flag to indicate if this event was the result
            // of auto-starting on load. (the alternative is when the user manually starts the content)
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        // A blocker held by the overlay view itself does not stop auto-start; any other blocker
        // does.
        return _state == LifecycleState.IN_VIEW && _isFocused && (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        // Only immediate auto-start loads here; delayed or manual content is marked FULL so the
        // visibility blocker can be lifted while it waits.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            //Not really loaded yet, but we'll need to lift the visibility blocker whether it's automatically or it's waiting for the user to touch the "play" button
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onNear(int position, WindowLocation location) {
        // The state is captured before super overwrites it, to detect the move down from IN_VIEW.
        LifecycleState oldState = _state;
        super.onNear(position, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // True only when coming from IN_VIEW, so the keyboard and focus are dropped as the overlay
        // leaves view.
        if (oldState.ordinal() > LifecycleState.NEAR.ordinal()) {
            InputMethodManager keyboard = (InputMethodManager)_webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }

        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        LifecycleState oldState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        // Content is unloaded only when arriving from FAR or closer; arriving from EXIT_FAR or
        // OUTSIDE again skips the unload but still resets auto-start.
        if (oldState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // Content is kept only for immediate auto-start while FAR or closer; every other case
        // unloads.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
            // keep the content, but force a reload when focus comes back
            _webOverlayView.forceNextReload();
        } else {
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
        // Cancelling both runnables first ensures only the newest load or unload request remains
        // queued.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
