package com.adobe.symp15.content;

import android.view.View;

import com.adobe.symp15.content.delegates.IContentLifecycle;

/**
 * Anything that can be placed and lifecycle-managed as a view.
 */
public interface IContent {

    /**
     *
     * @return The view that represents the layout that belongs to this content
     */
    View getView();

    /**
     *
     * @return The delegate that handles the lifecycle of this content
     */
    IContentLifecycle getLifecycleDelegate();

    /**
     * Update content layer type
     */
    boolean setLayerType(final int layerType);

    /**
     * Estimate memory usage based on lifecycle state
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState state);
}
