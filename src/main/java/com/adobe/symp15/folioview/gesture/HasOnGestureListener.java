package com.adobe.symp15.folioview.gesture;

/**
 * Implemented by views that take part in the folio's central gesture handling: the
 * {@link FolioViewGestureListener} hands them the gestures that start on them.
 */
public interface HasOnGestureListener {
    /**
     * @return the listener for this view's gestures, or null if it takes none
     */
    OnGestureListener getOnGestureListener();
}
