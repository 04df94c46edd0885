/*
 * Image overlay data with an asset and a separate PDF thumbnail for each orientation. Display
 * settings default to a transparent background, no scaling, centering on both axes, and a white
 * PDF background.
 */
package com.adobe.symp15.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay  {
	public Asset landscapeAsset;
	// Keeping separate orientation-based resource
	public Asset landscapePdfThumbnail;
	

	public Asset portraitAsset;
	// Keeping separate orientation-based resource
	public Asset portraitPdfThumbnail;

	public int backgroundColor = Color.TRANSPARENT;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	public int pdfBackgroundColor = Color.WHITE;

	public ImageOverlay(String id) { super(id); }
}
