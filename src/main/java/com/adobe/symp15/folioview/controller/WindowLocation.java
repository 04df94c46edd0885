package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Enumeration of different location relative to the current view location.  This is used to determine how a article positioned relative to a the
 * view and how it should be preloaded or destroyed.  Initial state values are set here.
 * 
 */
public enum WindowLocation {
	/**
	 * The second argument is a signed distance along one axis, so left and up are negative; the
	 * third orders locations at the same distance, right then down, left, up.
	 */
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
	NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(LifecycleState.NEAR, -1, 3, true),
	FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(LifecycleState.FAR, -2, 2, true),
	FAR_UP(LifecycleState.FAR, -2, 3, true);

	private final LifecycleState _initialState;
	private final int _distanceFromCenter;
	/**
	 * Enum constants are shared across the whole process, so this mutable state is global; call
	 * reset to return to the constructor value.
	 */
	private IContentLifecycle.LifecycleState _state;
	private final int _subPriorityWithinWindow;
	private final boolean _enabled;

	private WindowLocation(LifecycleState state, int distanceFromCenter, int priorityWithinWindow, boolean enabled) {
		_initialState = state;
		_state = state;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = priorityWithinWindow;
		_enabled = enabled;
	}

	public IContentLifecycle.LifecycleState getLifecycleState() {
		return _state;
	}

	public void setLifecycleState(IContentLifecycle.LifecycleState newState) {
		_state = newState;
	}
	
	public int getDistanceFromInView() {
		return _distanceFromCenter;
	}

	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}

	/**
	 * Every constant is built enabled, so setLocationsToInitialValues currently enables all of
	 * them.
	 */
	public boolean isEnabled() {
		return _enabled;
	}

	public void reset() {
		_state = _initialState;
	}
}
