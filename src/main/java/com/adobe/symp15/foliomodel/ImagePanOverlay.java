/*
 * Pannable image overlay with per-orientation assets and initial viewport rectangles; anchorPoint
 * defaults to (0.5, 0.5).
 */
package com.adobe.symp15.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
	public Asset landscapeAsset;
	public Asset portraitAsset;
	public Rect landscapeInitialViewport;
	public Rect portraitInitialViewport;
	public PointF anchorPoint = new PointF(0.5f, 0.5f);

	public ImagePanOverlay(String id) { super(id); }
}
