/*
 * Bindable scrolling frame holding child overlays for each orientation. It also has optional
 * scrollable bounds that start null and three-level Overlay arrays per orientation that stay null
 * until assigned. Scroll indicators default on, and scrolling in both directions defaults off.
 */
package com.adobe.symp15.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
	public boolean showScrollIndicators = true;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	public final List<Overlay> portraitChildren;
	public final List<Overlay> landscapeChildren;

	public ScrollableFrameOverlay(String id) {
		super(id);
		portraitChildren = new ArrayList<Overlay>();
		landscapeChildren = new ArrayList<Overlay>();
	}
}
