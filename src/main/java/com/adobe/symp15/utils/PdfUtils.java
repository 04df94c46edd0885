package com.adobe.symp15.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HorizontalJustification;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.foliomodel.VerticalJustification;
import com.adobe.symp15.image.BitmapFactory;

public class PdfUtils {

    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    /**
     * Each side is rounded to the nearest pixel, so a 1000x750 window at scale 0.5 gives 500x375.
     */
    public static Dimension calScaledSize(Dimension windowSize, double scale) {
        return new Dimension((int) Math.round(windowSize.width * scale), (int) Math.round(windowSize.height * scale));
    }

    /**
     * Given a view size, calculate the rect of the overlay, shrunk down if necessary to fit the crop box of a given pdf
     * page. If the provided crop box size is null or if the provided window size is null then this method will
     * return null as it cannot be calculated.
     *
     * @param windowSize            the size of the window view to calculate bounds of
     * @param cropBoxSize           the crop box of the pdf page
     * @param scalingBehavior       scaling behavior for content in layer
     * @param userScale             the user desired scale
     * @param verticalJustification vertical position of both unscaled content and the rect
     * @param horizontalJustification horizontal position of both unscaled content and the rect
     *
     * @return a rect representing the bounding rect of the overlay
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize,
            ScalingBehavior scalingBehavior, double userScale,
            VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        Rect rect = null;
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }
        else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        }
        else {
            // Example: a 1000x800 window over a 500x200 crop box gives xscale 2.0 and yscale 4.0.
            // ISOMORPHIC uses 2.0 on both axes, so the rect is 1000x400.
            double xscale = windowSize.width / (double) cropBoxSize.width;
            double yscale = windowSize.height / (double) cropBoxSize.height;
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                xscale = yscale = Math.min(xscale, yscale);
            }
            else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // each axis keeps its own scale
            }
            else {
                // Any other behavior, including null, ignores the window and uses the user scale
                // on both axes.
                xscale = yscale = userScale;
            }

            // The overlay is clamped to the window, so the offsets below are never negative.
            int ovrlayW = (int) Math.min(Math.round(xscale * cropBoxSize.width), windowSize.width);
            int ovrlayH = (int) Math.min(Math.round(yscale * cropBoxSize.height), windowSize.height);

            // position rect vertically
            int verticalOffset = 0;
            if (verticalJustification == VerticalJustification.TOP) {
                verticalOffset = 0;
            }
            else if (verticalJustification == VerticalJustification.BOTTOM) {
                verticalOffset = windowSize.height - ovrlayH;
            }
            else {
                // Any justification other than TOP or BOTTOM, including null, centers the rect;
                // integer division drops the odd pixel, so 801 minus 400 gives an offset of 200.
                verticalOffset = (windowSize.height - ovrlayH) / 2;
            }

            // position rect horizontally
            int horizontalOffset = 0;
            if (horizontalJustification == HorizontalJustification.LEFT) {
                horizontalOffset = 0;
            }
            else if (horizontalJustification == HorizontalJustification.RIGHT) {
                horizontalOffset = windowSize.width - ovrlayW;
            }
            else {
                horizontalOffset = (windowSize.width - ovrlayW) / 2;
            }
            rect = new Rect(horizontalOffset, verticalOffset, horizontalOffset + ovrlayW, verticalOffset + ovrlayH);
        }
        return rect;
    }

    /**
     * Calculates the src rect of the full frame render, clipped to the viewport, using the same positioning logic as
     * {@link #calculateOverlayRect}.
     *
     * @param windowSize              the size of the window view
     * @param cropBoxSize             the crop box of the pdf page
     * @param viewPort                the area to clip to, ignored if null or empty
     * @param scalingBehavior         scaling behavior for content in layer
     * @param userScale               the user desired scale
     * @param verticalJustification   vertical position of the rect
     * @param horizontalJustification horizontal position of the rect
     * @return the clipped src rect
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize,
            Rect viewPort, ScalingBehavior scalingBehavior, double userScale,
            VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {

        // Unlike calculateOverlayRect, the size here always uses userScale, whatever the scaling
        // behavior.
        int scaledW = (int) Math.round(cropBoxSize.width * userScale);
        int scaledH = (int) Math.round(cropBoxSize.height * userScale);
        Rect scaledRect = new Rect(0, 0, scaledW, scaledH);

        // Returns the top-left of the rect calculateOverlayRect computes; that rect is null when
        // either size is missing, and then no offset is applied.
        Point offset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, userScale,
                verticalJustification, horizontalJustification);
        if (offset != null) {
            scaledRect.offset(offset.x, offset.y);
        }
        if (viewPort != null && (!viewPort.isEmpty())) {
            // trim to desired area if provided
            scaledRect.intersect(viewPort);
        }

        if (offset != null) {
            // offset by the amount rect was positioned on canvas
            int l = 0;
            // Converts the clipped rect back into the frame's own coordinates. Example: an offset
            // of (100, 50) and a clipped left/top of (150, 50) gives a source origin of (50, 0).
            if (scaledRect.left >= offset.x) {
                l = scaledRect.left - offset.x;
            }
            else {
                l = scaledRect.left;
            }
            int t = 0;
            if (scaledRect.top >= offset.y) {
                t = scaledRect.top - offset.y;
            }
            else {
                t = scaledRect.top;
            }
            scaledRect.set(l, t, l + scaledRect.width(), t + scaledRect.height());
        }
        return scaledRect;
    }

    /**
     * Gets the scaling at which the longer side of the PDF reaches the maximum bitmap size. If the asset
     * or the asset size is null then this method will return a default value of 1 (no scaling is needed)
     *
     * @param asset the pdf asset to use to calculate scaling cap
     *
     * @return a value that represents the maximum scale the provided asset can be drawn at
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        float maxScaleFactor = 1;
        if (asset == null || asset.size.isNull()) {
            return maxScaleFactor;
        }
        int longerDimension = Math.max(asset.size.width, asset.size.height);
        // Example: if MAX_BITMAP_SIZE were 2048, a 1024x512 page would give 2.0. The result can be
        // below 1 when the page's longer side is larger than the limit.
        maxScaleFactor = BitmapFactory.MAX_BITMAP_SIZE / (float)longerDimension;
        return maxScaleFactor;
    }

    /**
     * Given the default window size of the pdf viewer, calculate in pixels the canvas offset used to draw within the
     * given view.
     *
     * @param windowSize            the size of the window view to calculate bounds of
     * @param cropBoxSize           the crop box of the pdf page
     * @param scalingBehavior       scaling behavior for content in layer
     * @param userScale             the user desired scale
     * @param verticalJustification vertical position of both unscaled content and the rect
     * @param horizontalJustification horizontal position of both unscaled content and the rect
     *
     * @return the offset in pixels
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize,
            ScalingBehavior scalingBehavior, double userScale, VerticalJustification verticalJustification,
            HorizontalJustification horizontalJustification) {
        // calculate default rect
        Rect rect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, userScale, verticalJustification,
                horizontalJustification);

        // extract canvas offset from rect
        return rect == null ? null : new Point(rect.left, rect.top);
    }
}
