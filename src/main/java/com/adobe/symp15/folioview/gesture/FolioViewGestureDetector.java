/*
 * Extends Android's GestureDetector so that two-finger pinches go to a scale detector and all
 * other touches go to the standard detector. Every event reaches the scale detector first. While a
 * pinch with exactly two pointers is in progress, the event is consumed and the scaling flag is
 * set; otherwise the event is passed to the parent detector. The class also tracks whether a
 * pointer sequence is active, from down until up or cancel, and forwards up events to the
 * listener. After an up, the scaling flag is cleared on the main looper 100 ms later, so isScaling
 * can still report true just after a pinch ends.
 */
package com.adobe.symp15.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton public class FolioViewGestureDetector extends GestureDetector {

    private FolioViewGestureListener _gestureListener;

    private FolioViewScaleGestureDetector _scaleGestureDetector;

    private boolean _dpsHandlingPointer = false;

    private boolean _isScaling = false;

    /**
     * Runs on the main looper to clear the scaling flag after the delay set on ACTION_UP.
     */
    private Runnable _resetIsScaling = new Runnable() {
        @Override public void run() {
            _isScaling = false;
        }
    };

    @Inject public FolioViewGestureDetector(final Context context, final FolioViewGestureListener listener) {
        super(context, listener);
        if (listener == null)
            throw new IllegalArgumentException("Listener must not be null.");
        // With long-press disabled, a finger held still produces no long-press callback.
        setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Handle scaling gestures.
        _scaleGestureDetector.onTouchEvent(event);
        boolean handled = false;
        // A pinch reported with three or more pointers fails this check and falls through to the
        // parent detector.
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
            _isScaling = true;
            handled = true;
        } else {
            // If no pinch-zoom is happening, pass the event to the gesture detector.
            handled |= super.onTouchEvent(event);
        }

        final int actionMasked = event.getActionMasked();

        final Handler handler = new Handler(Looper.getMainLooper());
        // ACTION_DOWN starts a new pointer sequence, so any scaling state left over from the
        // previous gesture is cleared right away.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;
            handler.removeCallbacks(_resetIsScaling);
        } else {
            if (actionMasked == MotionEvent.ACTION_UP) {
                // onUp is called directly here, and its return value is ORed into the result.
                handled |= _gestureListener.onUp(event);
                _dpsHandlingPointer = false;
                // Clear the scaling flag shortly after the gesture ends.
                handler.postDelayed(_resetIsScaling, 100);
            } else {
                if (actionMasked == MotionEvent.ACTION_CANCEL) {
                    _dpsHandlingPointer = false;
                }
            }
        }

        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    /**
     * Lets callers override the flag between events; the next down, up or cancel overwrites it.
     */
    public void setDpsHandlingPointer(boolean isHandling) {
        _dpsHandlingPointer = isHandling;
    }

    public boolean isScaling() {
        return _isScaling;
    }
}
