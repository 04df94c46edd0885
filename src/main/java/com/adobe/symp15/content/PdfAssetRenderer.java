/*
 * Renders one page of a PDF asset into a reference-counted bitmap on a background thread. Setters
 * called before render() store the scaling factors, viewport, declared size, window size,
 * justification and scaling behavior. render() packs them into a page bitmap request, gets the
 * source rectangle from calculateSrcRect(), and sends the request down one of two paths chosen by
 * a PdfUtils flag: a synchronous call on the document, or an asynchronous call whose answer
 * arrives through the inner sink while the rendering thread waits on a lock. Both paths share a
 * document that is created lazily and kept open across renders until unload() releases it. The
 * response status decides whether render() returns the bitmap or throws.
 */
package com.adobe.symp15.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HorizontalJustification;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.foliomodel.VerticalJustification;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.image.RefCountedPdfBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.pdf.PdfDocument;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.pdf.PdfPageBitmapRequest;
import com.adobe.symp15.pdf.PdfPageBitmapResponse;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.PdfUtils;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Responsible for rendering a {@link PdfAsset}.
 */
public class PdfAssetRenderer extends AbstractRenderer
{
    private final PdfAsset _asset;
    private PdfManager _pdfManager;

    /**
     * Set only by setScalingBehavior(); when true, calculateSrcRect() takes the overlay clipping
     * path instead of a plain viewport intersection.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Copy of the viewport used by the previous render(). It is empty until the first render,
     * which lets render() detect a changed viewport on a renderer that isn't viewport scalable.
     */
    private Rect _prevViewportRect = new Rect();
    /**
     * setViewport() copies into this same instance rather than replacing it, and getViewport()
     * hands out this object.
     */
    private Rect _viewportRect = new Rect();

    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;

    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    /**
     * Upper bound computed once from the asset; setScalingFactor() applies it to the anchor factor
     * only when the viewport isn't scalable.
     */
    private final float _maxAnchorScalingFactor;

    /**
     * Creates an instance of {@link PdfAssetRenderer}.
     * 
     * @param isViewportScalable Whether the viewport can be scaled, besides the other
     *        attributes.
     */
    public PdfAssetRenderer(final Article article, final PdfAsset asset,
            final PrioritizedTaskScheduler<LoadPriority> pdfScheduler, final PdfManager pdfManager,
            boolean isViewportScalable, final FolioViewUtils folioViewUtils,
            final ThreadUtils threadUtils,final BitmapFactory bitmapFactory,
            final FileUtils fileUtils)
    {
        super(pdfScheduler);

        // Rejects a missing article or an article without a folio before any field is set.
        if (null == article || null == article.getFolio())
        {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;

        _asset = asset;
        _pdfManager = pdfManager;

        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    
    /**
     * Receives the asynchronous page bitmap response.
     * Status codes: -1 no response yet, 0 ok, 1 invalid page, 5 timed out,
     * 6 canceled, 7 out of memory.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        /**
         * The waiting thread keeps waiting while this is -1; the asynchronous path may also
         * overwrite it with 5 or 6 on its own.
         */
        public int     _status = -1;
        public int     _pageNum = -1;
        public Bitmap  _bitmap = null;
        public Rect    _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            this._responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            this._status = status;
            this._pageNum = pageNum;
            this._cropBox = cropBox;
            this._bitmap = bitmap;
            // Notifies under the same lock the waiter holds around wait(), as Object.notify
            // requires.
            synchronized (this._responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }



    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException
    {
        // Rendering blocks the calling thread, and the asynchronous path waits in 15-second
        // slices, so the main thread is refused outright.
        if (_threadUtils.isMainThread())
        {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }
        // Once a render has stored a non-empty viewport, a renderer that isn't viewport scalable
        // must keep rendering that same viewport; a scalable one may change it freely.
        if (false == _prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect)
                && !_isViewportScalable)
        {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }

        // Rect.set copies the coordinates, so later changes to _viewportRect don't alter this
        // record.
        _prevViewportRect.set(_viewportRect);

        final String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());

        // compute the 0-based page number
        final int pageNum = Math.max(_asset.pageIndex - 1, 0);

        // prepare to call getPageBitmap
        final PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        // For the page number above, pageIndex 3 gives page 2, while pageIndex 0 and 1 both give
        // page 0 because of the clamp.
        request.filePath = filePath;
        request.pageNum = pageNum;
        // These carry the factors last stored by setScalingFactor(); they are equal whenever the
        // viewport isn't scalable.
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // The source rectangle reflects the scaling factor, viewport and overlay settings at this
        // moment, so setters must run before render() to take effect.
        request.srcRect = this.calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        // call getPageBitmap
        RefCountedPdfBitmap refPdfBitmap = null;

        PdfPageBitmapResponse response;
        // The synchronous path only ever yields status 0, 6 or 7; the asynchronous path can also
        // yield 1 or 5.
        if (PdfUtils.enableMuPDF){
           response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }

        if (null != response)
        {
            // Status 7 becomes an OutOfMemoryError, and 5 or 6 becomes a CancellationException.
            // Any other non-zero status, or status 0 without a bitmap, becomes
            // IllegalStateException, so a normal return with a response always carries a bitmap.
            if (7 == response.status)
            {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            }
            else if (6 == response.status
                    || 5 == response.status)
            {
                throw new CancellationException("getPageBitmap is canceled.");
            }
            else if (0 != response.status
                    || null == response.refPdfBitmap)
            {
                throw new IllegalStateException("getPageBitmap failed");
            }

            // Always true after the checks above. The bitmap is tagged with the source rectangle,
            // scaling factor and crop box, and the crop box is null on the synchronous path.
            if (null != response.refPdfBitmap)
            {
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);
                refPdfBitmap = response.refPdfBitmap;
            }
        }

        // Null only when the chosen path produced no response object.
        return refPdfBitmap;
    }


    /**
     * Shared between render() calls. The document is created once and reused, while a fresh sink
     * is made for each asynchronous request and cleared when it finishes.
     */
    private PdfDocumentAdviseSink _sink = null;
    private PdfDocument _pdfDoc = null;

    private PdfPageBitmapResponse getPageBitmapViaTetra(final PdfPageBitmapRequest request) {
        // Lazily creates the document on the first request; later requests reuse it until unload()
        // nulls it.
        if (null == _pdfDoc) {
            // construct a PdfDocument object
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (null == _pdfDoc) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // the signal used to wake us up.
        final Object responseReadySignal = new Object();
        // A new lock object and sink are made for every request.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);

        // Attaching before getPageBitmapAsync is called puts the sink in place before the request
        // is made.
        _pdfDoc.attachSink(_sink);

        // open this file if necessary
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
                        request.filePath, request.pageNum);

                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // Start of the 15-second budget, which is measured across all waits in the loop below
        // rather than per wait.
        final long startTime = System.currentTimeMillis();

        // make the request
        _pdfDoc.getPageBitmapAsync(request);

        // The lock is taken after the request is sent. A response that arrives first has already
        // set _status, so the loop condition skips the wait instead of missing the notify.
        synchronized (responseReadySignal)
        {
            // Looping on the status keeps spurious wake-ups from ending the wait. For example, a
            // wake-up at 4 s with status still -1 waits again, and the check below counts the full
            // time since startTime.
            while (-1 == _sink._status)
            {
                try {
                    // wait for the native layer to alert us to a new response
                    responseReadySignal.wait(15000L);
                }
                catch (InterruptedException e)
                {
                    // An interrupt cancels the pending request and reports status 6, which
                    // render() turns into a CancellationException. The document stays open for
                    // reuse, and catching the exception clears the thread's interrupt status.
                    DpsLog.d(DpsLogCategory.PDF,
                            "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum,
                            System.currentTimeMillis() - startTime);

                    // cancel the request
                    _pdfDoc.cancelGetPageBitmap();

                    // mark as canceled
                    _sink._status = 6;

                    break;
                }

                long elapsedTime = System.currentTimeMillis() - startTime;
                // Once 15 s have passed in total, the request is marked timed out with status 5
                // even though no answer came.
                if (elapsedTime >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, elapsedTime);

                    // still waiting after timeout
                    _sink._status = 5;
                }

                // On a timeout or an out-of-memory answer, the document is closed and released
                // through unload(), which nulls _pdfDoc so the next render() builds a new one.
                if (5 == _sink._status
                        || 7 == _sink._status)
                {
                    // close and release the document ourselves
                    _pdfDoc.close();
                    unload();

                    break;
                }
            }
        }

        // Needed because the timeout and out-of-memory branch has already released and nulled the
        // document.
        if (null != _pdfDoc) {
            _pdfDoc.detachSink(_sink);
        }

        // process the response
        final PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        // Only status 0 is examined further; every other status passes through unchanged.
        if (0 == response.status) {
            // A success for a page other than the one requested is downgraded to status 1, so
            // render() throws rather than return the wrong page.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (null != _sink._bitmap) {
                    try {
                        // The sink's bitmap is handed to the bitmap factory to build the returned
                        // reference-counted bitmap. If that runs out of memory, the response
                        // becomes status 7 with no bitmap. A null sink bitmap leaves status 0 with
                        // no bitmap.
                        response.refPdfBitmap
                                = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");

                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                // this response is for a different page request
                DpsLog.e(DpsLogCategory.PDF,
                        "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum,
                        System.currentTimeMillis() - startTime);

                response.status = 1;
            }
        }

        // Drops the per-request sink once its answer has been read.
        _sink = null;
        return response;
    }

    /**
     * Blocks inside getPageBitmapSync instead of waiting on a sink, so this path has no 15-second
     * timeout of its own and never reports status 1 or 5.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(final PdfPageBitmapRequest request) {

        // construct a PdfDocument object
        if (null == _pdfDoc) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (null == _pdfDoc) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // open this file if necessary
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
                        request.filePath, request.pageNum);

                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // make the request synchronously
        RefCountedBitmap refBitmap = null;
        PdfPageBitmapResponse response = null;
        try {
            // A null bitmap is reported as status 6, which render() treats as a cancellation.
            refBitmap = _pdfDoc.getPageBitmapSync(request);
            response = new PdfPageBitmapResponse();
            if (null != refBitmap) { 
                response.status = 0;
                // The toPdf() result is kept. The local refBitmap is released in finally on every
                // path, including success, and the crop box is left null.
                response.refPdfBitmap = refBitmap.toPdf();
                response.cropBox = null;
            } else {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            if (null == response) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;

        } finally {
            if (null != refBitmap) {
                refBitmap.release();
            }
        }

        return response;
    }

    /**
     * Indicates whether this renderer can render the viewport to custom sized bitmap or not.
     * 
     * @return True, if the renderer is viewport scalable, false otherwise.
     */
    @Override
    public boolean isViewportScalable()
    {
        return _isViewportScalable;
    }

    /**
     * Without a scalable viewport, both factors become the anchor factor capped at
     * _maxAnchorScalingFactor, and the scalingFactor argument is ignored. For example, a maximum
     * of 2.0 with arguments (3.0, 1.5) gives 2.0 for both. A scalable renderer stores both
     * arguments unchanged, with no cap.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor)
    {
        // non-viewport mode
        if (!_isViewportScalable) {
            // never go over the maximum scaling factor
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(final Rect viewportRect)
    {
        if (_isViewportScalable)
        {
            // A null or empty rectangle is ignored and the previous viewport is kept; otherwise
            // its coordinates are copied into the existing _viewportRect.
            if (null != viewportRect && false == viewportRect.isEmpty())
            {
                _viewportRect.set(viewportRect);
            }
        }
        else
        {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }
    }

    @Override
    public Rect getViewport()
    {
        // Returns the internal rectangle itself, not a copy.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension contentDeclaredSize)
    {
        _contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
        // Any call, even with null, switches the renderer to overlay mode, and nothing in this
        // class switches it back.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize)
    {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification)
    {
        _verticalJustification = verticalJustification;
    }

    /**
     * Detaches the sink and releases the PDF document held by this object.
     */
    @Override
    public void unload()
    {
        // Does nothing when no document is held. Otherwise it detaches the current sink (null
        // outside an asynchronous request), releases the document through the library and nulls
        // it, so the next render() creates a fresh one.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Calculates the src rect for getPageBitmap request.
     */
    private Rect calculateSrcRect()
    {
        // incorporate scaling factor
        int w = Math.round(_scalingFactor * _asset.size.width);
        int h = Math.round(_scalingFactor * _asset.size.height);
        // For example, a scaling factor of 1.5 on a 200×100 asset gives w 300, h 150 and the full
        // rectangle (0, 0, 300, 150).
        Rect srcRect = new Rect(0, 0, w, h);
        // Overlay mode replaces the full rectangle with one that PdfUtils computes from the window
        // size, asset size, viewport, scaling behavior, scaling factor and justification.
        if (_isOverlay)
        {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size,
                    _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification,
                    _horizontalJustification);
        }
        else if (null != _viewportRect && !_viewportRect.isEmpty())
        {
            // Rect.intersect clips in place when the rectangles overlap and leaves srcRect
            // unchanged when they don't. For example, (0, 0, 300, 150) with viewport (100, 50,
            // 400, 120) gives (100, 50, 300, 120).
            srcRect.intersect(_viewportRect);
        }

        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom, _windowSize != null ? _windowSize.width : 0,
                _windowSize != null ? _windowSize.height : 0, 
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", " + "uri:" + _asset.uri;
    }
}
