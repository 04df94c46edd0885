package com.adobe.symp15.folioview.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;
import com.adobe.symp15.folioview.gesture.FolioViewGestureListener;

/**
 * The reading area of the folio (the content of the drawer layout). It reports its size, which
 * is when the folio controller lays out, and it feeds every touch that no child takes to the
 * central gesture detector, in screen coordinates.
 */
public class FolioView extends FrameLayout {

    /**
     * Told when the view gets a new size.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int newWidth, int newHeight);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;
    private FolioViewGestureDetector _gestureDetector = null;
    private FolioViewGestureListener _gestureListener = null;

    public FolioView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(final OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    /**
     * Sets the central gesture detector the touches go to, and its listener, which is told when a
     * gesture is taken away.
     */
    public void setGestureDetector(final FolioViewGestureDetector gestureDetector, final FolioViewGestureListener gestureListener) {
        _gestureDetector = gestureDetector;
        _gestureListener = gestureListener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }

    /**
     * Gets the touches no child consumed (web views handle theirs and pass them on themselves);
     * returning true on the down keeps the rest of the gesture coming here.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent ev) {
        if (_gestureDetector == null) {
            // Without a detector, touches are handled as by a plain FrameLayout.
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A cancel means the touch was taken away. The listener hears it before the detector
            // gets the event.
            _gestureListener.onCancel();
        }
        // The copy is moved; the event the framework passed in keeps its own coordinates.
        final MotionEvent screenEvent = MotionEvent.obtain(ev);
        // setLocation shifts every pointer by the same offset, so with several fingers all points
        // end up in screen coordinates.
        screenEvent.setLocation(ev.getRawX(), ev.getRawY());
        _gestureDetector.onTouchEvent(screenEvent);
        // The copy came from the event pool and goes back once the detector is done with it.
        screenEvent.recycle();
        // While a detector is set, every event is consumed.
        return true;
    }
}
