/*
 * Holds a parsed slideshow overlay: timing and gesture options, assets per orientation keyed by
 * string, and a layout per orientation with display bounds and a list of buttons.
 */
package com.adobe.symp15.foliomodel.parser;

import android.graphics.Rect;

import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/*
 * Class representing a Slideshow Overlay
 */
class SlideshowOverlay extends Overlay {
	/**
	 * A button with a target id, default and selected ids, a stop flag and its bounds.
	 */
	static final class Button {
		public String targetId;
		public boolean stopEnabled;
		public String defaultId;
		public String selectedId;
		public Rect bounds;
	}

	static final class Layout {
		public Rect displayBounds;
		public List<Button> buttons;
	}

	public boolean crossFadeImages = true;
	public float crossFadeImageDelay = 0.5f;
	public boolean defaultSelected = true;
	public boolean autoStart = false;
	public float autoStartDelay = 0.0f;
	public int loopCount = -1;
	public boolean reverseImageOrder = false;
	public boolean tapEnabled = true;
	public boolean swipeEnabled = true;
	public boolean swipeStop = false;
	public float autoTransitionDuration = 2.0f;
	public boolean autoPlayStopAtLast = false;

	/**
	 * LinkedHashMap keeps the assets in insertion order when iterated; both maps start null until
	 * set.
	 */
	public LinkedHashMap<String, Asset> portraitAssets;
	public LinkedHashMap<String, Asset> landscapeAssets;
	public Layout portraitLayout;
	public Layout landscapeLayout;

	public SlideshowOverlay(String name) {
		super(name);
	}
}
