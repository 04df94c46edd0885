/*
 * Bindable overlay built from named states, each holding its own portrait and landscape child
 * lists and a reference to its parent overlay. States sit in a LinkedHashMap keyed by id, so
 * iteration follows insertion order. defaultState is a separate reference, and the swipe,
 * circular-view and transition settings apply to the overlay as a whole.
 */
package com.adobe.symp15.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * States are kept in the order they are added to {@link #states}.
 *
 */
public class MultiStateOverlay extends BindableOverlay {

	public static class State {
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;

		public State(String id, MultiStateOverlay parent) {
			this.id = id;
			this.parent = parent;
			this.portraitChildren = new ArrayList<Overlay>();
			this.landscapeChildren = new ArrayList<Overlay>();
		}

		@Override public String toString() { return id; }
	}

	public enum SwipeBehavior { NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE }

	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	public State defaultState;
	/**
	 * Re-putting an existing id replaces that State but keeps its original position in iteration
	 * order.
	 */
	public final Map<String, State> states;

	public MultiStateOverlay(String id) {
		super(id);
		this.states = new LinkedHashMap<String, State>();
	}
}
