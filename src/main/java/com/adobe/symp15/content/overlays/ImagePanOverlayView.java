/*
 * Shows one orientation's asset of an image pan overlay inside a ScrollView2D that can be panned
 * and, when the asset exceeds the frame on both axes, zoomed. The constructor injects its
 * dependencies, picks the asset and initial viewport for the orientation, wraps the asset in an
 * AssetView for raster images or a CrossfadeView of two AssetViews for PDFs, and sizes the scroll
 * view to the overlay bounds with zoom limits and a start position derived from the viewport and
 * anchor point. The overlay begins disabled with its content hidden; a single tap enables it, and
 * a double tap or loss of focus disables and resets it. Lifecycle calls are forwarded to the
 * content view.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.AssetView;
import com.adobe.symp15.content.CrossfadeView;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.ImagePanOverlay;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ViewFactory _viewFactory;

    private final Article _article;
    private final ImagePanOverlay _overlay;

    private final ScrollView2D _scrollView;
    /**
     * Whether zooming is allowed at all; enabling the overlay restores this value, while disabling
     * always forces scaling off.
     */
    private final boolean _scalingEnabled;
    /**
     * Scroll position the overlay returns to each time it is disabled, computed once in the
     * constructor.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;
    private final IContent _contentView;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Injection must come before the injected factories and utils are used below; until then
        // those fields are null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            // Without a stored viewport the whole asset is used, e.g. a 1000x800 asset gives
            // Rect(0, 0, 1000, 800).
            initialViewport = _overlay.landscapeInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (asset instanceof PdfAsset) {
            AssetView fullImage = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            // PDF assets get two renderers over the same asset, one from rendererForAsset and one
            // from rendererForPdfAsset at viewport load priority, combined into a CrossfadeView.
            AssetView viewportImage = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, fullImage, viewportImage, signalFactory, 200);
        } else {
            // Only raster and PDF assets are supported; any other type stops construction.
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Each visibility callback runs the base behaviour and then forwards the same call to the
        // content view's delegate, so the content receives the same lifecycle transitions as the
        // overlay.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int screenNumber, WindowLocation location) {
                super.onNear(screenNumber, location);
                _contentView.getLifecycleDelegate().onNear(screenNumber, location);
            }

            @Override
            public void onFar(int screenNumber, WindowLocation location) {
                super.onFar(screenNumber, location);
                _contentView.getLifecycleDelegate().onFar(screenNumber, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus disables the overlay, hiding the content and returning it to the
                // initial scroll position.
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Readiness is reported as FULL no matter what state the content view is in.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView =  _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        float frameWidth = overlayBounds.width();
        float frameHeight = overlayBounds.height();
        // Ratio of asset to frame size per axis, e.g. a 2000 px wide asset in a 500 px frame gives
        // 4.0; it is passed below together with the frame dimensions.
        float widthFactor = asset.size.width / frameWidth;
        float heightFactor = asset.size.height / frameHeight;

        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), widthFactor, overlayBounds.height(), heightFactor);

        // Smallest scale at which the image still fills the frame, capped at 1.
        float minZoomFactor = (float) Math.min(Math.max(frameWidth / asset.size.width, frameHeight / asset.size.height), 1);

        // Scale that fits the initial viewport into the frame, clamped between the minimum zoom and 1.
        float maxZoomFactor = (float) Math.min(Math.max(Math.max(frameWidth / initialViewport.width(), frameHeight / initialViewport.height()), minZoomFactor), 1);

        // Worked zoom example: asset 2000x1000 in a 500x500 frame gives ratios 0.25 and 0.5, so
        // minZoomFactor is 0.5; an initial viewport of 1000x1000 gives 0.5, so maxZoomFactor is
        // 0.5 too. The content view is added at its full asset pixel size.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));
        // minZoomFactor is 1 whenever the asset is no larger than the frame on at least one axis,
        // e.g. 400x2000 in 500x500 gives 1.25 capped to 1, and then zooming stays off.
        _scalingEnabled = minZoomFactor != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minZoomFactor, 1.0f, maxZoomFactor, true);
        _scrollView.setDoubletapEnabled(false);

        // maxZoomFactor never exceeds 1, so the anchor term is zero or negative and shifts the
        // start left or up from the viewport origin; e.g. left 200, frame 500, anchor x 0.5, zoom
        // 0.5 gives 200 + 250 * -0.5 = 75, truncated to int.
        _initialScrollX = (int) (initialViewport.left + (frameWidth * _overlay.anchorPoint.x) * (maxZoomFactor - 1));
        _initialScrollY = (int) (initialViewport.top + (frameHeight * _overlay.anchorPoint.y) * (maxZoomFactor - 1));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap only acts while the content is hidden; returning false otherwise
                // leaves the tap unconsumed.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    return true;
                } else {
                    return false;
                }
            }

            public boolean onDoubleTap(MotionEvent e) {
                // A single tap enables the overlay; a double tap disables it again.
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Every overlay starts disabled, which also applies the initial scale and scroll position.
        setOverlayEnabled(false);
    }

    /**
     * Enabling shows the content and restores zoom only if the asset allows it; disabling hides
     * the content, locks panning and zoom, and resets the view.
     */
    private void setOverlayEnabled(boolean isEnabled) {
        if (isEnabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // Scale reset and animation finish come before the scroll to the stored initial
            // offsets.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Memory and layer-type handling are delegated entirely to the wrapped content view; the
        // scroll view itself adds nothing to the estimate.
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public boolean setLayerType(int layerType) {
        return _contentView.setLayerType(layerType);
    }
}
