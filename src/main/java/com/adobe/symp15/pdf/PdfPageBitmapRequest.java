/*
 * Mutable parameters for one page render, split into mandatory and optional members. MuPdfDocument
 * reads pageNum, zoomLevel, srcRect, declaredSize and isOverlay: it scales the page to
 * declaredSize times zoomLevel and draws only srcRect of it.
 */
package com.adobe.symp15.pdf;

import android.graphics.Rect;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HorizontalJustification;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest {
    // Mandatory members
    public String filePath = null;
    /**
     * -1 means no page has been chosen yet; the mandatory references start null and must be set
     * before a render.
     */
    public int pageNum = -1;
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;
    public Rect srcRect = null;
    public Dimension declaredSize = null;

    // Optional members
    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public boolean isOverlay = false;
    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
