package com.adobe.symp15.content.delegates;

import com.adobe.symp15.content.IContent;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.signal.Signal;

/**
 * Defines the API contract for dealing with the lifecycle of an
 * IContent item through several key events in the lifespan
 * of an IContent item, such as entering the view area, leaving
 * the view area and entering the play state and having the ability
 * to be able to toggle the focused or unfocused state of an IContent
 * item.
 *
 */
public interface IContentLifecycle {

    /**
     * Ordinal order is relied on by subclasses: a larger ordinal means closer to the view, from
     * EXIT_FAR up to IN_VIEW.
     */
    public enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    /**
     * Changing the ready state dispatches the ready-to-display signal in the base delegate.
     */
    public enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }

    /**
     * When the IContent Item is outside of the view area
     */
    public void onOutside();

    /**
     * When an IContent Item is out of the buffered view area (far away)
     * @param position The position of the IContent item amongst all other items
     * @param location The location relative to the view area (e.g. left, right, top, bottom)
     */
    public void onFar(int position, WindowLocation location);

    /**
     * When an IContent Item is in the buffered view area (near)
     * @param position The position of the IContent item amongst all other items
     * @param location The location relative to the view area (e.g. left, right, top, bottom)
     */
    public void onNear(int position, WindowLocation location);
    /**
     * When an IContent item enters the main view area.
     */
    public void onInView();

    /**
     * When the IContent item exits far.
     */
    public void onExitFar();

    /**
     * When an IContent item is in focus.
     */
    public void onFocus();

    /**
     * When an IContent item is unfocused.
     */
    public void onUnfocus();

    /**
     * Get the current lifecycleState
     */
    public LifecycleState getLifecycleState();

    /**
     * Returns true if the content is focused, false else.
     */
    public boolean isFocused();

    public void setReadyState(ReadyState readyState);

    public ReadyState getReadyState();

    public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler);

    public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler);

    /**
     * Returns true only when this call hid the content, meaning it was the first blocker.
     */
    public boolean addVisibilityBlocker(Object blocker);

    /**
     * Returns true only when this call made the content visible again, meaning the last blocker
     * was removed.
     */
    public boolean removeVisibilityBlocker(Object blocker);

    public Signal<Integer> getChangingVisibilitySignal();

}
