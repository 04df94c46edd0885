package com.adobe.symp15.folioview.gesture;

import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of the folio view; it reports to the central {@link FolioViewGestureListener}.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

    public FolioViewScaleGestureDetector(final Context context, final FolioViewGestureListener listener) {
        super(context, listener);
        // Double tap is a gesture of its own here (double-tap zoom), so a double tap followed by a
        // drag must not turn into a one-finger pinch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setQuickScaleEnabled exists only from KitKat on. Older versions have no quick scale,
            // so there is nothing to turn off.
            setQuickScaleEnabled(false);
        }
    }
}
