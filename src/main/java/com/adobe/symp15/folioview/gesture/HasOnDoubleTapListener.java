package com.adobe.symp15.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that take single-tap-confirmed and double-tap gestures from the folio's
 * central gesture handling ({@link FolioViewGestureListener}).
 */
public interface HasOnDoubleTapListener {
    /**
     * @return the listener for this view's taps, or null if it takes none
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
