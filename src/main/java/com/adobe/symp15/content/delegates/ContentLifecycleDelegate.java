/*
 * Tracks where an IContent item stands in its lifecycle: its state, window location, focus, ready
 * state, load priority and visibility blockers. The lifecycle callbacks set the state and location
 * and rebuild the LoadPriority. onExitFar drops the priority and detaches every ready-to-display
 * handler. setReadyState announces real changes through the ready-to-display signal. Visibility
 * blockers hide the content's view when the first one is added and show it again when the last one
 * is removed, and each switch is dispatched on the changing-visibility signal.
 */
package com.adobe.symp15.content.delegates;

import android.view.View;

import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Reusable class to provide a universal way to come up with the current state
 * of the content item and any dependent dataTypes through inner variables
 *
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

    /**
     * Null until onFar, onNear or onInView runs, and set back to null by onExitFar.
     */
    protected LoadPriority _loadPriority;

    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * The content's view is kept invisible while this set is non-empty; only addVisibilityBlocker
     * and removeVisibilityBlocker change the view's visibility from it.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();

    protected ReadyState _readyState = ReadyState.NONE;

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the ready-to-display signal, so a duplicate add reaches the
     * signal once and a remove only touches the signal for a handler it knows.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;


    /**
     * Constructs a new instance of the delegate, for tracking lifecycle state.
     *
     * @param content The content hosting the delegate.
     * @param contentType The type of content hosting the delegate.
     * @param signalFactory The {@link com.adobe.symp15.signal.SignalFactory}.
     */
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;

        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();

        _changingVisibilitySignal = signalFactory.createSignal();
    }


    @Override
    public void onOutside() {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(int position, WindowLocation location) {
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(position);
    }

    @Override
    public void onNear(int position, WindowLocation location) {
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(position);
    }

    @Override
    public void onInView() {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // In view always uses sub-priority 0, whatever position the item had while near or far.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;

        // Both the signal and its mirror set are cleared together so later add/remove calls stay
        // consistent.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }


    /*
     * IContentLifecycle
     */

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(final ReadyState state) {
        synchronized (_readyState) {
            // Dispatches only on a real change: NONE to FULL notifies once, and a second FULL
            // notifies nothing.
            if (_readyState != state) {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (_readyState) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean added = _visibilityBlockers.add(blocker);

        // Only the first blocker hides the view. Adding A gives size 1, hides the view and returns
        // true. Adding B then gives size 2 and returns false, although B is now in the set.
        if (added && _visibilityBlockers.size() == 1) {
            this.setContentVisibility(blocker, View.INVISIBLE);
        } else {
            added = false;
        }

        return added;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean removed = false;

        // The view is shown only when the set becomes empty: removing A while B remains returns
        // false and the view stays invisible.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            this.setContentVisibility(blocker, View.VISIBLE);
            removed = true;
        }
        return removed;
    }

    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        // The signal is dispatched after the view's visibility has already been set, so handlers
        // see the new value.
        _changingVisibilitySignal.dispatch(Integer.valueOf(visibility));
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    /**
     * Replaces _loadPriority when the content type, lifecycle state or sub-priority has changed.
     * @param position The position buffer. This will be utilized by Far and Near states to determine which state is of higher importance.
     */
    protected void updateLoadPriority(final int position) {
        // Keeps the existing object when type, state and sub-priority all match. Calling onNear(3)
        // twice keeps one instance, while onNear(3) followed by onFar(3) creates a new one because
        // the state differs.
        if (_loadPriority == null || _loadPriority.getContentType() != _contentType || _loadPriority.getLifecycleState() != _state || _loadPriority.getSubPriority() != position) {
            _loadPriority = new LoadPriority(_contentType, _state, position);
        }
    }
}
