package com.adobe.symp15.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Shows one asset (raster image or PDF page) as a bitmap its renderer makes. The bitmap is
 * rendered while the content is NEAR or IN_VIEW and released when it goes FAR or further. A
 * viewport renderer renders only the visible part of a zoomed-in page, and only while zoomed in;
 * the view then draws that part where it belongs.
 * <p>
 * The bitmap fields are touched on the UI thread only: a finished render is handed over there.
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    ThreadUtils _threadUtils;

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    /**
     * Multiplies every scale given to this view before it is used: a subclass showing the asset
     * at another size than its own sets it.
     */
    protected float _scalingFactorAdjuster = 1.0f;
    /**
     * The newest rendered bitmap, not drawn yet; onDraw moves it to _canvasBitmap.
     */
    protected RefCountedBitmap _postedBitmap = null;
    /**
     * The bitmap being drawn.
     */
    protected RefCountedBitmap _canvasBitmap = null;
    protected float _scalingFactor = 1.0f;
    protected float _anchorScalingFactor = 1.0f;
    /**
     * Where the bitmap is drawn, in this view's coordinates.
     */
    protected final Rect _canvasBitmapRect = new Rect();
    /**
     * The visible part of this view at the current scale, in this view's coordinates.
     */
    protected final Rect _currentViewport = new Rect();

    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private ListenableFuture<RefCountedBitmap> _renderFuture = null;
    /**
     * Counts render requests; a result that arrives for an older one is dropped.
     */
    private int _renderGeneration = 0;
    /**
     * Set when a new scale has been given; the viewport is rendered when it settles.
     */
    private boolean _viewportPending = false;

    public AssetView(final Context context, final Asset asset, final AbstractRenderer renderer, final LoadPriority.ContentType contentType, final SignalFactory signalFactory) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (asset == null || renderer == null) {
            throw new IllegalArgumentException("Asset and renderer must not be null");
        }
        _asset = asset;
        _renderer = renderer;

        // The bitmap is released before super leaves a state, so handlers see it go.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                loadBitmap();
            }

            @Override
            public void onNear(final int position, final WindowLocation location) {
                super.onNear(position, location);
                loadBitmap();
            }

            @Override
            public void onFar(final int position, final WindowLocation location) {
                releaseBitmap(false);
                super.onFar(position, location);
            }

            @Override
            public void onOutside() {
                releaseBitmap(true);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                releaseBitmap(true);
                super.onExitFar();
            }
        };
    }

    private boolean isLoadingState() {
        // Relies on the order of LifecycleState: NEAR and every state declared after it count as
        // loading.
        return _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal();
    }

    /**
     * A viewport renderer has something to render only while the content is zoomed in.
     */
    private boolean hasSomethingToRender() {
        if (_renderer.isViewportScalable()) {
            // Exact float comparison: a scale equal to the anchor means not zoomed in. An empty
            // viewport also leaves nothing to render.
            return _scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty();
        }
        return true;
    }

    /**
     * Starts rendering unless a bitmap is there or on its way.
     */
    private void loadBitmap() {
        if (!hasSomethingToRender()) {
            return;
        }
        // A bitmap drawn or waiting still reports FULL, so entering NEAR or IN_VIEW again restores
        // the ready state without a new render.
        if (_canvasBitmap != null || _postedBitmap != null) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        // Set on every call, even with a render on its way, so a move from NEAR to IN_VIEW can
        // change the priority of that render.
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        // At most one render is in flight. Its callbacks carry the generation of the request that
        // started it.
        if (_renderFuture == null) {
            final int generation = ++_renderGeneration;
            _renderFuture = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onSuccess(final RefCountedBitmap result) {
                    // The callbacks may arrive on any thread; the bitmap fields are only touched
                    // on the UI thread.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBitmapRendered(generation, result);
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRenderFailed(generation, t);
                        }
                    });
                }
            });
        }
    }

    private void onBitmapRendered(final int generation, final RefCountedBitmap result) {
        // Too late: the request was dropped or the content has moved away meanwhile.
        if (generation != _renderGeneration || !isLoadingState()) {
            if (result != null) {
                result.release();
            }
            return;
        }
        // Cleared only for the current generation, so a stale result never clears the future of a
        // newer request.
        _renderFuture = null;

        // With no bitmap, the ready state is left as it is and the next loadBitmap starts a new
        // render.
        if (result == null) {
            DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "Rendering gave no bitmap for %s", _renderer);
            return;
        }
        // A newer result replaces one not drawn yet; the older one is released.
        if (_postedBitmap != null) {
            _postedBitmap.release();
        }
        _postedBitmap = result;
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    private void onRenderFailed(final int generation, final Throwable t) {
        // A stale failure leaves the newer request's future alone.
        if (generation == _renderGeneration) {
            _renderFuture = null;
        }
        // Cancellation is expected after cancelRendering and is not logged.
        if (t instanceof OutOfMemoryError) {
            _memoryManager.onOutOfMemory(this, _lifecycleDelegate.getLifecycleState());
        } else if (!(t instanceof CancellationException)) {
            DpsLog.e(DpsLogCategory.CONTENT_LIFECYCLE, t, "Rendering failed for %s", _renderer);
        }
    }

    /**
     * Cancels the rendering and drops the bitmaps; unloadRenderer also frees what the renderer
     * holds (e.g. an open PDF document).
     */
    private void releaseBitmap(final boolean unloadRenderer) {
        // Cancelling first bumps the generation, so a result whose handover is already queued is
        // released instead of posted.
        cancelRendering();
        dropBitmaps();
        if (unloadRenderer) {
            _renderer.unload();
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        invalidate();
    }

    private void dropBitmaps() {
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
        }
    }

    private void cancelRendering() {
        // Bumped even without a future: a completed render may have its handover queued on the UI
        // thread, and cancel does nothing to a completed future.
        _renderGeneration++;
        if (_renderFuture != null) {
            _renderFuture.cancel(true);
            _renderFuture = null;
        }
        _renderer.cancel();
    }

    /**
     * Renders again for a new scale or viewport: the old bitmap goes and a new one is rendered, or
     * none if there is nothing to render any more.
     */
    private void renderAgain() {
        if (!isLoadingState()) {
            return;
        }
        // Zoomed back out: the bitmap goes, but the renderer stays loaded.
        if (!hasSomethingToRender()) {
            releaseBitmap(false);
            return;
        }
        // Cancel before dropping, so the old request can't post its bitmap. Dropping first also
        // keeps loadBitmap from stopping at the old bitmap.
        cancelRendering();
        dropBitmaps();
        loadBitmap();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap == null) {
            return;
        }
        Bitmap bitmap = _canvasBitmap.getBitmap();
        if (bitmap == null) {
            return;
        }

        if (_renderer.isViewportScalable()) {
            // The bitmap covers its viewport at the scale it was rendered for.
            Rect viewport = _canvasBitmap.getViewport();
            // Nothing is drawn when not zoomed in, or when the bitmap belongs to another scale. A
            // stale bitmap would land at the wrong size.
            if (_scalingFactor == _anchorScalingFactor || viewport == null || viewport.isEmpty() || _canvasBitmap.getScalingFactor() != _scalingFactor) {
                return;
            }
            // Drawn at its pixel size from the viewport's corner. E.g. viewport at (400, 600) and
            // an 800×1200 bitmap cover (400, 600)–(1200, 1800).
            _canvasBitmapRect.set(viewport.left, viewport.top, viewport.left + bitmap.getWidth(), viewport.top + bitmap.getHeight());
        } else {
            // A whole-asset bitmap is stretched to the view's size.
            _canvasBitmapRect.set(0, 0, getWidth(), getHeight());
        }
        canvas.drawBitmap(bitmap, null, _canvasBitmapRect, _paint);
    }

    // IScalableContent

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect viewportRect, final boolean force) {
        // E.g. adjuster 0.5 with anchor 2 and scale 4 gives anchor 1 and scale 2.
        float anchor = anchorScalingFactor * _scalingFactorAdjuster;
        float scale = scalingFactor * _scalingFactorAdjuster;
        // Compared with the adjusted value before it is overwritten.
        boolean anchorChanged = anchor != _anchorScalingFactor;
        _anchorScalingFactor = anchor;
        _scalingFactor = scale;
        // A null rect keeps the previous viewport.
        if (viewportRect != null) {
            _currentViewport.set(viewportRect);
        }

        _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
        if (_renderer.isViewportScalable()) {
            _renderer.setViewport(_currentViewport);
            // Pending makes the next setViewportWhenScaled render even if its rect equals the
            // current one.
            _viewportPending = true;
            // A zoomed viewport is rendered once the viewport settles (setViewportWhenScaled); the
            // bitmap of another scale is not drawn meanwhile.
            if (!hasSomethingToRender() && _canvasBitmap != null) {
                releaseBitmap(false);
            }
        } else if ((force || anchorChanged) && _asset instanceof PdfAsset && (_canvasBitmap != null || _postedBitmap != null || _renderFuture != null)) {
            // A page is rendered at the anchor scale.
            renderAgain();
        }
        invalidate();
    }

    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean force) {
        // Unchanged rect with nothing pending: skipped unless forced.
        if (viewportRect == null || (!force && !_viewportPending && viewportRect.equals(_currentViewport))) {
            return;
        }
        _viewportPending = false;
        _currentViewport.set(viewportRect);
        if (_renderer.isViewportScalable()) {
            _renderer.setViewport(_currentViewport);
            renderAgain();
        }
        invalidate();
    }

    // OnImmediateScreenChangeListener

    /**
     * On screen now: make sure the bitmap is coming.
     */
    @Override
    public void onImmediateScreenEnter() {
        if (isLoadingState()) {
            loadBitmap();
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    // IContent

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * The layer type is left as it is.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        return false;
    }

    /**
     * The size of the bitmap held while NEAR or IN_VIEW: the asset's size (a PDF page at its
     * anchor scale), or for a viewport renderer the zoomed-in viewport; nothing otherwise.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
            case NEAR:
                if (_renderer.isViewportScalable()) {
                    // Zoomed in, the estimate is that of a bitmap the size of the viewport. Not
                    // zoomed, it is 0.
                    return hasSomethingToRender() ? _bitmapUtils.getEstimatedBitmapSizeInBytes(_currentViewport.width(), _currentViewport.height()) : 0;
                }
                if (_asset.size == null) {
                    return 0;
                }
                if (_asset instanceof PdfAsset) {
                    // E.g. a 600×800 page at anchor 1.5 is estimated as 900×1200.
                    return _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * _anchorScalingFactor), Math.round(_asset.size.height * _anchorScalingFactor));
                }
                return _bitmapUtils.getEstimatedBitmapSizeInBytes(_asset.size.width, _asset.size.height);
            default:
                return 0;
        }
    }
}
