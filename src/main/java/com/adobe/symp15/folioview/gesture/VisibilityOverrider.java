package com.adobe.symp15.folioview.gesture;

/**
 * <p>A view/viewgroup implementing this interface can report whether it is acting as visible.</p>
 */
public interface VisibilityOverrider {
    /**
     * @return true if the view is acting visible.
     */
    public boolean actingVisible();
}
