package com.adobe.symp15.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.symp15.content.IScalableContent;
import com.adobe.symp15.utils.UiUtils;

/**
 * One article's place in the folio: it holds the article info view until the article content
 * (an inner scroll view) replaces it, and passes the folio's scale and viewport on to it.
 */
public class ArticleView extends FrameLayout implements IScalableContent {

    /**
     * False until the folio has scaled this view; only then is a scale passed on.
     */
    private boolean _isScaled = false;
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    /**
     * The viewport in the parent's coordinates, as given.
     */
    private Rect _viewport = null;
    private final Rect _positionRect = new Rect();

    public ArticleView(final Context context) {
        super(context);
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect viewportRect, final boolean force) {
        // From now on, children added later get the scale as they arrive.
        _isScaled = true;
        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = scalingFactor;
        // Copied so the caller may change its Rect afterwards.
        _viewport = (viewportRect == null) ? null : new Rect(viewportRect);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, getChildViewport(), force);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean force) {
        // Only the viewport changes; the scale stays as last set.
        _viewport = (viewportRect == null) ? null : new Rect(viewportRect);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(getChildViewport(), force);
            }
        }
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // A child added later (the content replacing the info view) gets the current scale at
        // once.
        if (_isScaled && child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, getChildViewport(), true);
        }
        // The child is scaled before it is attached. Its viewport depends only on this view's
        // bounds and the stored viewport.
        super.addView(child, index, params);
    }

    /**
     * The viewport in this view's own coordinates, which the children fill.
     */
    private Rect getChildViewport() {
        // Without a viewport, children are told null as well.
        if (_viewport == null) {
            return null;
        }
        Rect childViewport = new Rect();
        // Before the first layout these bounds are all zero.
        _positionRect.set(getLeft(), getTop(), getRight(), getBottom());
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_positionRect, _viewport, childViewport);
        return childViewport;
    }
}
