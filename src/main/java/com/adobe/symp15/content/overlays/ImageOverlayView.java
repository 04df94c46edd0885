package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.adobe.symp15.content.AbstractRenderer;
import com.adobe.symp15.content.AssetView;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.ImageOverlay;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.image.RefCountedPdfBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.PdfUtils;

/**
 * A view for ImageOverlays.<br>
 * <br>
 * The image or PDF is scaled so that it matches the view's dimensions, taking
 * into account the overlay's "scalingBehavior" property.<br>
 * <br>
 * If the view's dimensions don't match the image's aspect ratio, the rest of
 * the canvas is filled with the overlay's background color.
 * 
 * <p>
 * See also {@link Dimension} and {@link ScalingBehavior}.
 */
public class ImageOverlayView extends AssetView implements IOverlayView
{
	private final Rect _screenRect;
	private final Rect _cropBox;
	private final Rect _overlayRect;
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;
	private final Article _article;
	private final ImageOverlay _overlay;
	private final Background _background = new Background();
	/**
	 * When this is true, every rect and dimension field below is null and the base view's sizing
	 * and drawing are used.
	 */
	private final boolean _useAssetScaling;

	/**
	 * Used for clearing the image overlay background with the overlay's
	 * backgroundColor property of the screen's rect, minus the image overlay's
	 * rect.
	 */
	private class Background
	{
		/**
		 * These are reused on every draw so that no new rects are allocated while painting.
		 */
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}

	/**
	 * Creates an ImageOverlayView
	 * 
	 * @param context
	 *            the parent context.
	 * @param article
	 *            the article that contains the image.
	 * @param imageOverlay
	 *            the overlay to display.
	 * @param asset
	 *            the asset to display, which has already been determined by the
	 *            caller
	 * @param orientation
	 *            the current device orientation, which affects which asset
	 *            (i.e. landscapeAsset or portraitAsset) will be set.
	 * 
	 * @param renderer
	 *            renderer used to prepare the asset
	 * @param contentType
	 *            the type of the content for which we're resolving priorities
	 * @param signalFactory
	 *            which signal factory to use
	 * @param useAssetScaling
	 *            whether the base view's scaling and drawing are used
	 */
	public ImageOverlayView(Context context, Article article,
			ImageOverlay imageOverlay, Asset asset, Orientation orientation,
			AbstractRenderer renderer, LoadPriority.ContentType contentType,
			SignalFactory signalFactory, boolean useAssetScaling)
	{
		super(context, asset, renderer, contentType, signalFactory);

		if (article == null)
		{
			throw new IllegalArgumentException("Article is null");
		}

		if (imageOverlay == null)
		{
			throw new IllegalArgumentException("Overlay is null");
		}

		_article = article;
		_overlay = imageOverlay;
		_useAssetScaling = useAssetScaling;
		if (_useAssetScaling)
		{
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		}
		else
		{
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();
			// Any orientation other than `PORTRAIT` uses the landscape bounds.
			if (orientation == Orientation.PORTRAIT)
			{
				_screenRect.set(0, 0, _overlay.portraitBounds.width(),
						_overlay.portraitBounds.height());
				_overlayDimensions = new Dimension(
						_overlay.portraitBounds.width(),
						_overlay.portraitBounds.height());
			}
			else
			{
				_screenRect.set(0, 0, _overlay.landscapeBounds.width(),
						_overlay.landscapeBounds.height());
				_overlayDimensions = new Dimension(
						_overlay.landscapeBounds.width(),
						_overlay.landscapeBounds.height());
			}

			// For a raster asset, the size comes from the overlay's portrait or landscape asset
			// for this orientation, not from `_asset`. That size must be present, or construction
			// fails.
			if (_asset instanceof RasterAsset)
			{
				Asset pdfAsset;
				if (orientation == Orientation.PORTRAIT)
				{
					pdfAsset = imageOverlay.portraitAsset;
				}
				else
				{
					pdfAsset = imageOverlay.landscapeAsset;
				}

				if (pdfAsset.size == null)
				{
					throw new IllegalArgumentException("pdfAsset size is null");
				}

				_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
				_assetDimensions = new Dimension(pdfAsset.size.width,
						pdfAsset.size.height);
			}
			else
			{
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width,
						_asset.size.height);
			}

			if (_overlay.scalingBehavior != ScalingBehavior.NONE)
			{
				// The factor fits the asset inside the overlay. For example, overlay 600x400 and
				// asset 1200x1000 give min(0.5, 0.4) = 0.4. With `NONE`, the adjuster keeps the
				// base view's value.
				float width = (float) _overlayDimensions.width
						/ _assetDimensions.width;
				float height = (float) _overlayDimensions.height
						/ _assetDimensions.height;
				_scalingFactorAdjuster = Math.min(width, height);
			}

			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}
	}

	/**
	 * Called when the size of this view changes. Unless asset scaling is used,
	 * the screen rect and the renderer's window size are updated.
	 * 
	 * @param w
	 *            The width of this view.
	 * @param h
	 *            The height of this view.
	 * @param oldw
	 *            The old width of this view.
	 * @param oldh
	 *            The old height of this view.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (_useAssetScaling)
		{
			super.onSizeChanged(w, h, oldw, oldh);
		}
		else
		{
			// From now on the screen rect follows the real view size instead of the overlay bounds
			// set in the constructor.
			_screenRect.set(0, 0, w, h);
			_renderer.setWindowSize(new Dimension(w, h));
			DpsLog.v(
					DpsLogCategory.PDF,
					"ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
					true, _screenRect.left, _screenRect.top,
					_screenRect.right, _screenRect.bottom);
		}
	}

	/**
	 * Override to draw the client contents.
	 * <p>
	 * If the renderer's viewport is scalable, the scaled bitmap is drawn when
	 * it matches the current scaling factor; otherwise the canvas is cleared.
	 * <p>
	 * Otherwise the overlay's bounds, minus the bitmap's rect, are filled with
	 * the overlay's backgroundColor, and the bitmap is drawn. If there is no
	 * bitmap yet, its rect is filled with the overlay's pdfBackgroundColor.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		if (_useAssetScaling)
		{
			super.onDraw(canvas);
		}
		else
		{
			if (_postedBitmap != null)
			{
				// The previous bitmap is released before it is replaced, so its reference count
				// drops.
				if (_canvasBitmap != null)
				{
					_canvasBitmap.release();
					_canvasBitmap = null;
				}

				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}

			if (_renderer.isViewportScalable())
			{
				// A bitmap is drawn only if it was rendered at exactly the current scaling factor,
				// so a bitmap rendered at another scale is never drawn.
				final boolean isScaled = _scalingFactor != _anchorScalingFactor;
				boolean handled = false;
				if ((_canvasBitmap != null)
						&& (_canvasBitmap.getViewport() != null)
						&& !_canvasBitmap.getViewport().isEmpty() && isScaled
						&& (_canvasBitmap.getScalingFactor() == _scalingFactor))
				{
					updateRects(_canvasBitmap.getViewport());
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null,
							_canvasBitmapRect, null);
					handled = true;
				}

				if (!handled)
				{
					canvas.drawColor(Color.TRANSPARENT);
				}
			}
			else
			{
				// Until a bitmap arrives, the current viewport positions the rects.
				updateRects((_canvasBitmap == null) ? _currentViewport
						: _canvasBitmap.getViewport());
				paintBackgroundColor(canvas, _overlayRect,
						_overlay.backgroundColor);
				if ((_canvasBitmap == null)
						|| (_canvasBitmap.getBitmap() == null))
				{
					// The clip is not restored, so it stays in force for the rest of this draw on
					// this canvas.
					canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					canvas.drawColor(_overlay.pdfBackgroundColor);
				}
				else
				{
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null,
							_canvasBitmapRect, null);
				}
			}
		}
	}

	/**
	 * Paint the background areas around the rect param, filling it with color.
	 * This method does not paint the rect area.<br>
	 * The four rects describing the top, bottom, left and right of the area to
	 * draw are stored in _background object. Their points are calculated from
	 * the rect param and the canvas size. These are used to fill the canvas
	 * with paint in the color param.
	 * 
	 * @param canvas
	 *            the canvas to draw on.
	 * @param rect
	 *            the area from which to calculate the area to draw.
	 * @param color
	 *            the paint color.
	 * 
	 * <b><font color=red>Note: assumes rect is on canvas</font></b>
	 */
	private void paintBackgroundColor(Canvas canvas, Rect rect, int color)
	{
		// For example, canvas 800x600 and rect (100,50,700,550) give above (0,0,800,50), bottom
		// (0,550,800,600), left (0,50,100,550) and right (700,50,800,550). The side bands span
		// only the rect's height, so no area is painted twice.
		_background.above.set(0, 0, canvas.getWidth(), rect.top);
		_background.bottom.set(0, rect.bottom, canvas.getWidth(),
				canvas.getHeight());
		_background.left.set(0, rect.top, rect.left, rect.bottom);
		_background.right.set(rect.right, rect.top, canvas.getWidth(),
				rect.bottom);
		_background.paint.setColor(color);

		// A band is empty when the rect touches that canvas edge, so nothing is drawn there.
		if (!_background.above.isEmpty())
		{
			canvas.drawRect(_background.above, _background.paint);
		}

		if (!_background.left.isEmpty())
		{
			canvas.drawRect(_background.left, _background.paint);
		}

		if (!_background.right.isEmpty())
		{
			canvas.drawRect(_background.right, _background.paint);
		}

		if (!_background.bottom.isEmpty())
		{
			canvas.drawRect(_background.bottom, _background.paint);
		}
	}

	private void updateRects(Rect viewport)
	{
		Rect cropBox = null;
		if ((_canvasBitmap instanceof RefCountedPdfBitmap)
				&& (_canvasBitmap.getBitmap() != null))
		{
			cropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
		}

		// An empty crop box is ignored, so the previous size, from the constructor or an earlier
		// bitmap, stays in use.
		if ((cropBox != null) && !cropBox.isEmpty())
		{
			_cropBox.set(cropBox);
		}

		Dimension windowSize = new Dimension(_screenRect.width(),
				_screenRect.height());
		Dimension pageSize = new Dimension(_cropBox.width(), _cropBox.height());

		// calculate the rectangle of the overlay area within the screen
		// (this is the rect in which we define the pdf dimensions)
		_overlayRect.set(PdfUtils.calculateOverlayRect(windowSize, pageSize,
				_overlay.scalingBehavior, _scalingFactor,
				_overlay.verticalJustification,
				_overlay.horizontalJustification));
		int left = _overlayRect.left;
		int top = _overlayRect.top;
		// The bitmap never starts left of or above the overlay rect. A non-empty viewport can only
		// push its origin right or down.
		if ((viewport != null) && !viewport.isEmpty())
		{
			left = Math.max(left, viewport.left);
			top = Math.max(top, viewport.top);
		}

        // If panning/zooming is supported, use the entirety of the bitmap. If not, limit it to
        // the overlay rect size (that is, the absolute maximum width/height it could possibly be)
		if ((_asset instanceof PdfAsset) && _renderer.isViewportScalable()
				&& (_canvasBitmap != null) && (_canvasBitmap.getBitmap() != null))
		{
			_canvasBitmapRect.set(left, top, _canvasBitmap.getBitmap().getWidth()
					+ left, _canvasBitmap.getBitmap().getHeight() + top);
		}
		else
		{
			_canvasBitmapRect.set(left, top, _overlayRect.width() + left,
					_overlayRect.height() + top);
		}

		// The following code looks for images/pdfs which could have some sub-pixel error when
		// being scaled to fit the screen, by being within 3px of an edge. This code snaps such an
		// image to the edge of the screen, so that lines which run to the edge of the image do not
		// end up being blurrier than other lines.
		if ((_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC)
				&& _overlayDimensions.equals(_assetDimensions)
				&& (Math.abs(_assetDimensions.width - _cropBox.width()) < 3)
				&& (Math.abs(_assetDimensions.height - _cropBox.height()) < 3))
		{
			// The snap applies only when an edge is less than 3px away. With a screen right of
			// 800, an edge at 798 snaps to 800, but 797 stays.
			_canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left
					- _screenRect.left) < 3) ? _screenRect.left
					: _canvasBitmapRect.left;
			_canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top
					- _screenRect.top) < 3) ? _screenRect.top
					: _canvasBitmapRect.top;
			_canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right
					- _screenRect.right) < 3) ? _screenRect.right
					: _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom
					- _screenRect.bottom) < 3) ? _screenRect.bottom
					: _canvasBitmapRect.bottom;
			// The overlay rect follows the snapped rect, so the background bands painted around it
			// do not overlap the image.
			_overlayRect.set(_canvasBitmapRect);
		}
	}

	@Override
	public ImageOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}
}
