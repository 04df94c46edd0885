package com.adobe.symp15.content;

import android.graphics.Rect;

public interface IScalableContent {

    /**
     * Causes the content to scale itself to the given scaleFactor
     *
     */
    public void setScalingFactor(final float scaleFactor, final float newScale, final Rect viewportRect,
        final boolean forceChange);

    /**
     * Causes the content to adjust visible viewport to the given scale. Call after content has been scaled. No-op if
     * viewport hasn't changed.
     *
     */
    public void setViewportWhenScaled(final Rect viewportRect, final boolean force);
}
