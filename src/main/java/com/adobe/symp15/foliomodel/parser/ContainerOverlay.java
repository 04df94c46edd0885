/*
 * Holds the parsed settings of a container overlay: a layout policy, scrolling and visibility
 * flags, child overlays per orientation, named states and events. Fields are public and mutable
 * and are filled in after construction.
 */
package com.adobe.symp15.foliomodel.parser;

import com.adobe.symp15.foliomodel.BindableOverlay;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/*
 * Class representing a Container Overlay
 */
class ContainerOverlay extends BindableOverlay {
	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");

		private String _name;

		private LayoutPolicy(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Case-sensitive exact match, so "snap" gives SNAP but "Snap" throws; null also throws
		 * IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence name) {
			if (name != null) {
				for (LayoutPolicy policy : LayoutPolicy.values()) {
					if (policy.toString().contentEquals(name)) {
						return policy;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;

	/**
	 * Children are kept per orientation; the lists are final, so they are filled in place rather
	 * than replaced.
	 */
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

	/**
	 * Maps each state name to a set of strings; LinkedHashMap keeps the states in insertion order
	 * when iterated.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
	public String defaultState;

	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

	public ContainerOverlay(String name) {
		super(name);
	}
}
