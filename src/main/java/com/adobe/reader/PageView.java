/*
 * Renders one region of one PDF page into a pooled bitmap and hands it to a TetraPdfDocument. The
 * public entry points only post work to the document's worker thread. openDocument starts an
 * ARDocLoaderManager with this object as handler, and standardDocLoaded then stores the loader and
 * view managers and sets the initial view. getPageBitmap moves to a page, recomputes rects and
 * zoom, and calls blit. When painting is not yet complete, requestCanvasRedraw calls blit again
 * until it is. Each outcome goes to onPageBitmapReady with a code: 0 with the bitmap and crop box
 * on success. The _isBitmapReady and _isCancelled flags decide which calls may proceed.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.image.BitmapPool;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.pdf.PdfPageBitmapRequest;
import com.adobe.symp15.pdf.TetraPdfDocument;
import com.adobe.symp15.utils.PdfUtils;

// This class can only be accessed in PdfWorkerThread.
public class PageView implements ARDocViewHandler
{
    private ARDocLoaderManager _docLoaderManager = null;
    private ARDocViewManager _docViewManager = null;
    private PARCanvas _parCanvas = new PARCanvas();
    
    private Rect _srcRect = new Rect();
    private Rect _destRect = new Rect();   
    private Rect _cropBox = null;
    /**
     * Set by cancellation; it stops redraw-driven blits and makes standardDocLoaded throw away a
     * document that finishes loading afterwards.
     */
    private boolean _isCancelled = false;
    /**
     * True once the current render has finished or been cancelled. blit does nothing while it is
     * true, and getPageBitmapInternal refuses to start while it is false.
     */
    private boolean _isBitmapReady = false;
    private boolean _docOpened = false;
    private int _numPages = 0;
    private int _currPageNum = 0;
    /**
     * Together with _maxNativeZoomLevel, this is the clamp range that resetAllZoomLevels reads
     * from the view manager.
     */
    private double _minNativeZoomLevel = 1.0;
    private double _maxNativeZoomLevel = 1.0;
    private double _currZoomLevel = 1.0;
    /**
     * Window size in pixels that is given to the view manager; it is recomputed whenever the crop
     * box or anchor zoom changes.
     */
    private Dimension _anchorWindowSize = new Dimension();
    private PdfPageBitmapRequest _request = null;
    /**
     * The bitmap and _canvas are reused across renders while _destRect keeps the same size, and
     * dropped when it changes.
     */
    private RefCountedBitmap _refBitmap = null;
    private Canvas _canvas = null;

    private final TetraPdfDocument _pdfDoc;
    private final BitmapPool _bitmapPool;
    
    private static final int SINGLE_PAGE = 2;    
    /**
     * Paint state that both paintCanvas and requestCanvasRedraw use to mean the page is fully
     * painted.
     */
    private static final int PAINT_STATE_COMPLETE = 2;    

    public PageView(TetraPdfDocument pdfDoc)
    {
        _pdfDoc = pdfDoc;
        _bitmapPool = ARApp._bitmapPool;
    }

    public void openDocument(final PdfPageBitmapRequest request)
    {
        _pdfDoc.postToWorkerThread(new Runnable() {
            public void run() {
                openDocumentInternal(request);
            }
        });
    }

    private synchronized void openDocumentInternal(PdfPageBitmapRequest request)
    {
        // Once a document is open, later open requests are ignored.
        if (!_docOpened) {
            DpsLog.v(DpsLogCategory.PERFORMANCE, 
                    "%d %d ENTER PageView.openDocumentInternal: %s %d", 
                    SystemClock.uptimeMillis(), hashCode(), request.filePath, request.pageNum);
            
            _request = request;
            
            _isCancelled = false;
            _isBitmapReady = false;
            _currZoomLevel = _request.zoomLevel;
            _currPageNum = _request.pageNum;
            _srcRect.set(_request.srcRect);                
            // First guess of the window size, from the declared size at the anchor zoom;
            // adjustRectsAndZoomLevel replaces it once the real crop box is known.
            _anchorWindowSize = PdfUtils.calScaledSize(_request.declaredSize, _request.anchorZoomLevel);

            try {
                ARLastViewedPosition pos = new ARLastViewedPosition();
                pos.mPageNum = _currPageNum;
                pos.mZoomLevel = _currZoomLevel;
                // Passing this as the handler is what lets standardDocLoaded later receive the
                // loader and view managers.
                _docLoaderManager = new ARDocLoaderManager(this, _request.filePath, pos, false);
            } catch (Exception ex) {
                if (_pdfDoc != null) {
                    // A failure to start loading is reported with code 2 and no bitmap.
                    _pdfDoc.onPageBitmapReady(2, _currPageNum, null, null);
                }
            }

            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.openDocumentInternal", SystemClock.uptimeMillis(), hashCode());
        }
        
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        _pdfDoc.postToWorkerThread(new Runnable() {
            public void run() {
                getPageBitmapInternal(request);
            }
        });
    }
    
    private synchronized void getPageBitmapInternal(PdfPageBitmapRequest request)
    {
        if (!_docOpened) {
            throw new IllegalStateException("PDF Document is not opened.");
        } else {
            // A new request is rejected until the previous render has completed or been cancelled.
            if (!_isBitmapReady) {
                //Prior getPageBitmap hasn't returned.
                DpsLog.e(DpsLogCategory.PDF, "Prior getPageBitmap hasn't returned.");
                return;
            }

            DpsLog.v(DpsLogCategory.PERFORMANCE, 
                    "%d %d ENTER PageView.getPageBitmapInternal: %s %d", 
                    SystemClock.uptimeMillis(), hashCode(), request.filePath, request.pageNum);

            _request = request;
            
            _isCancelled = false;
            _isBitmapReady = false;
            _currZoomLevel = _request.zoomLevel;
            _currPageNum = _request.pageNum;
            _srcRect.set(_request.srcRect);                
            
            // gotoPage runs first; adjustRectsAndZoomLevel must come before blit because it can
            // resize _destRect and drop the old bitmap.
            _docViewManager.gotoPage(_currPageNum);            
            adjustRectsAndZoomLevel();
            blit();

            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.getPageBitmapInternal", SystemClock.uptimeMillis(), hashCode());
        }
    }

    public void cancelGetPageBitmap()
    {
        _pdfDoc.postToWorkerThread(new Runnable() {
            public void run() {
                cancelGetPageBitmapInternal();
            }
        });
    }
  
    private synchronized void cancelGetPageBitmapInternal()
    {
        // bitmap is not ready and we don't want to paint into the region passed in.
        if (_docViewManager != null) {
            _docViewManager.cancelPaintCanvas();
        }
        _isCancelled = true;
        // Marking the bitmap as ready both stops any pending blit and lets the next getPageBitmap
        // request go ahead.
        _isBitmapReady = true;
    }

    public synchronized void closeDocument()
    {
        _pdfDoc.postToWorkerThread(new Runnable() {
            public void run() {
                closeDocumentInternal();
            }
        });
    }
    
    /**
     * The loader is marked closed before it is released. After this, getPageBitmap throws until a
     * document is opened again.
     */
    void closeDocumentInternal()
    {
        if (_docLoaderManager != null) {
            _docLoaderManager.markAsClosed();
            _docLoaderManager.release();
            _docLoaderManager = null;
        }

        if (_docViewManager != null) {
            _docViewManager.release();
            _docViewManager = null;
        }

        _isBitmapReady = false;
        _docOpened = false;
        _numPages = 0;
        if (_refBitmap != null) {
            _refBitmap.release();
            _refBitmap = null;
        }
        _canvas = null;
    }
    
    //
    //below is Implementation for ARDocViewHandler interface/
    //
    public void requestCanvasRedraw(int pageNum, double normalizedZoom, int left, int top, int right, int bottom, int paintState)
    {
        DpsLog.d(DpsLogCategory.PDF, "PageView.requestCanvasRedraw(). [" + hashCode() + "]pageNum=" + pageNum);        
        // check whether page render is completed.
        // Invoke onrender again when the page beind displayed in canvas is rendered.
        if ((PAINT_STATE_COMPLETE == paintState) && !_isCancelled && _currPageNum == pageNum)
        {
            blit();
        }
    }
    
    
    public void standardDocLoaded(ARDocLoaderManager loadInst, ARDocViewManager viewInst, ARLastViewedPosition lastViewedPos)
    {
        if (loadInst == null || viewInst == null)
            return;
        // A load that finishes after cancellation is released at once, and the stored loader is
        // cleared only if it is that same instance.
        if (_isCancelled) {
            viewInst.release();
            loadInst.markAsClosed();
            loadInst.release();
            if (_docLoaderManager == loadInst) {
                _docLoaderManager = null;
            }
            return;
        }

        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PageView.standardDocLoaded", SystemClock.uptimeMillis(), hashCode());
        
        if (_pdfDoc != null) {
            _pdfDoc.onOpened();
            _docOpened = true;
            _docLoaderManager = loadInst;            
            _docViewManager = viewInst;
            _numPages = _docViewManager.getNumPages();
            // Zoom limits must be read before adjustRectsAndZoomLevel, which clamps against them.
            resetAllZoomLevels();
            adjustRectsAndZoomLevel();

            // Page numbers are zero-based here, so with 3 pages a request for page 3 fails with
            // code 4.
            if (viewInst.getNumPages() < _currPageNum + 1) {
                DpsLog.e(DpsLogCategory.PDF, "PageView.standardDocLoaded: invalid page number requested.");
                _pdfDoc.onPageBitmapReady(4, _currPageNum, null, null);
            } else {
                viewInst.setInitialView(lastViewedPos);
            }
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PageView.standardDocLoaded: _pdfDoc is null.");
        }

        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.standardDocLoaded", SystemClock.uptimeMillis(), hashCode());
    }

    //
    // This function can change _currZoomLevel, _srcRect, _destRect.
    //
    private boolean adjustRectsAndZoomLevel()
    {
        boolean bAdjusted = false;
        int srcBitmapWidth = 0;
        int srcBitmapHeight = 0;
        
        _cropBox = _docViewManager.getPageGeometry(_currPageNum);
        
        // When the page has no crop box, sizes are taken from the request's declared size instead.
        if (_cropBox.isEmpty()) {
            DpsLog.w(DpsLogCategory.PDF, "PageView.adjustRectsAndZoomLevel cropBox is empty.");
            // _srcRect and _destRect will not be changed.
            adjustWindowSize(_request.declaredSize, _request.anchorZoomLevel);
            srcBitmapWidth = (int) Math.round(_request.declaredSize.width * _currZoomLevel);
            srcBitmapHeight = (int) Math.round(_request.declaredSize.height * _currZoomLevel);
        } else {
            double anchorScale;
            if (_request.scalingBehavior == ScalingBehavior.NONE) {
                anchorScale = 1;
            } else {
                // Scales the crop box to fit the declared size while keeping its aspect ratio; for
                // example, declared 600x800 and crop 300x500 give min(2.0, 1.6) = 1.6.
                anchorScale = Math.min((float) _request.declaredSize.width / _cropBox.width(), (float) _request.declaredSize.height / _cropBox.height());
            }
            // Because this can reset the zoom limits, the clamp below uses the limits for the new
            // window size.
            adjustWindowSize(new Dimension(_cropBox.width(), _cropBox.height()), _request.anchorZoomLevel * anchorScale);

            double newZoom = Math.min(anchorScale * _request.zoomLevel, _maxNativeZoomLevel);
            newZoom = Math.max(newZoom, _minNativeZoomLevel);

            // The view manager is updated only when the zoom actually changes, and its scroll
            // offset is reset to 0,0.
            if (newZoom != _currZoomLevel) {
                _currZoomLevel = newZoom;
                _docViewManager.setCurrentZoomLevelAndScrollOffset(_currZoomLevel, 0, 0);
            }

            srcBitmapWidth = (int) Math.round(_cropBox.width() * _currZoomLevel);
            srcBitmapHeight = (int) Math.round(_cropBox.height() * _currZoomLevel);
            
            if (_request.isOverlay) {
                // For overlays, the source rect is recomputed from the viewport, justification and
                // current zoom, replacing the request's rect.
                Rect newSrcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_request.windowSize, new Dimension(_cropBox.width(), _cropBox.height()),
                        _request.viewportRect, _request.scalingBehavior, _currZoomLevel, _request.verticalJustification, _request.horizontalJustification);
                _srcRect.set(newSrcRect);
                DpsLog.v(DpsLogCategory.PDF, "PageView.adjustRectsAndZoomLevel srcRect is adjusted to (%d, %d, %d, %d)", 
                        _srcRect.left, _srcRect.top, _srcRect.right, _srcRect.bottom);
            }
        }
        
        // check whether _currZoomLevel is too small for _anchorWindowSize.
        if (srcBitmapWidth < _anchorWindowSize.width || srcBitmapHeight < _anchorWindowSize.height) {
            // adjust _srcRect offset otherwise it will try to draw outside of canvas.
            Point offset = new Point(0,0);
            if (srcBitmapWidth < _anchorWindowSize.width) {
                // Centers a page that is narrower than the window; for example, a 1000-pixel
                // window and an 800-pixel page shift the source rect by 100.
                offset.x  = (int) ((_anchorWindowSize.width - srcBitmapWidth) / 2.0);
            }

            if (srcBitmapHeight < _anchorWindowSize.height) {
                offset.y = (int) ((_anchorWindowSize.height - srcBitmapHeight) / 2.0);
            }

            _srcRect.offset(offset.x, offset.y);
        }
        
        if (_destRect.width() != _srcRect.width() || _destRect.height() != _srcRect.height() ) {
            // A size change drops the bitmap and canvas, so blit allocates new ones at the new
            // size.
            _destRect.set(0, 0, _srcRect.width(), _srcRect.height());
            if (_refBitmap != null) {
                _refBitmap.release();
                _refBitmap = null;
            }
            _canvas = null;
        }
        
        DpsLog.v(DpsLogCategory.PDF, "PageView.adjustRectsAndZoomLevel overlay=%b _anchorWindowSize(%d, %d), cropBox(%d, %d, %d, %d), " +
        		"_srcRect(%d, %d, %d, %d), _destRect(%d, %d, %d, %d), _currZoomLevel=%f", 
                _request.isOverlay, _anchorWindowSize.width, _anchorWindowSize.height, _cropBox.left, _cropBox.top, _cropBox.right, _cropBox.bottom, 
                _srcRect.left, _srcRect.top, _srcRect.right, _srcRect.bottom, _destRect.left, _destRect.top, _destRect.right, _destRect.bottom, _currZoomLevel);
        
        bAdjusted = true;
        // The method always returns true.
        return bAdjusted;
    }

    private void resetAllZoomLevels()
    {
        if (_docViewManager != null) {
            // The view manager fills three values; only index 0 (minimum) and index 2 (maximum)
            // are used.
            double[] zoom = new double[3];
            _docViewManager.resetAllZoomLevels(zoom);
            _minNativeZoomLevel = zoom[0];
            _maxNativeZoomLevel = zoom[2];
            DpsLog.i(DpsLogCategory.PDF, "resetAllZoomLevels: minZoomLevel = %f, maxZoomLevel = %f", _minNativeZoomLevel, _maxNativeZoomLevel);            
        }
    }

    public void pageNumChanged(int pageNum)
    {
    }
        
    public int getNumPages()
    {
        return _numPages;
    }

    public int getCurrentPageNumber()
    {
        // Returns 0 before a document loads or after it is closed.
        return _docViewManager != null ? _docViewManager.getCurrentPageNumber() : 0;
    }

    public int getViewportHeight()
    {
        return _anchorWindowSize.height;
    }

    public int getViewportWidth()
    {
        return _anchorWindowSize.width;
    }

    public void zoomAndScrollChanged(double normalizedZoom, int scrollcmd, int direction, int repeat, int yPixelDelta, boolean force)
    {
    }

    public void viewModeChanged(int viewMode)
    {
    }
    
    public ARDocViewManager getDocViewManager()
    {
    	return _docViewManager;
    }
    
    public ARDocLoaderManager getDocLoaderManager()
    {
    	return _docLoaderManager;
    }

    
    public PARCanvas getPARCanvas ()
    {
    	return _parCanvas;
    }
    
    /**
     * Passes the error code on to the document, together with the current page number.
     */
    public void ReportError(int nError)
    {
            if (_pdfDoc != null){
                _pdfDoc.onPageBitmapReady(nError, _currPageNum, null, null);
            }
    }
    
    private boolean blitTilesToCanvas(Canvas c, int pageNum, double normalizedZoom, Rect srcRect, Rect destRect) {

        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PageView.blitTilesToCanvas", SystemClock.uptimeMillis(), hashCode());
        
        int paintState = _docViewManager.paintCanvas(c, pageNum, normalizedZoom, srcRect, destRect, _request.isOverlay);
        // Only a paint that reports the complete state counts as done; anything else waits for
        // requestCanvasRedraw.
        boolean isScreenFullyPainted = (paintState == PAINT_STATE_COMPLETE);
        
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.blitTilesToCanvas", SystemClock.uptimeMillis(), hashCode());
        
        return isScreenFullyPainted;
    }

    private RefCountedBitmap doCreateBitmap(int width, int height, Bitmap.Config bitmapConfig) {
        RefCountedBitmap runtimeBitmap = _bitmapPool.getBitmap(new Dimension(width, height), bitmapConfig, false);
        if (runtimeBitmap == null) {
            DpsLog.e(DpsLogCategory.PDF, "PageView.doCreateBitmap() returns null");
        }
        return runtimeBitmap;
    }

    private RefCountedBitmap createBitmap(int width, int height, Bitmap.Config bitmapConfig) {
        RefCountedBitmap runtimeBitmap = null;
        try {
            runtimeBitmap = doCreateBitmap(width, height, bitmapConfig);
            if (runtimeBitmap == null && _pdfDoc != null) {
                DpsLog.w(DpsLogCategory.PDF, "PageView.createBitmap() try to free up memory.");
                // When the pool has no bitmap, the document's cache for this view manager is
                // trimmed and allocation is tried once more.
                _pdfDoc.trimCache(_docViewManager);
                DpsLog.w(DpsLogCategory.PDF, "PageView.createBitmap() create bitmap again.");
                runtimeBitmap = doCreateBitmap(width, height, bitmapConfig);
            }
        } catch (OutOfMemoryError err) {
        }

        // Returns null if both attempts fail or an OutOfMemoryError is thrown.
        return runtimeBitmap;
    }

    private void blit() {
        // Nothing happens before the document is open, after the bitmap is already ready, or while
        // the destination rect is empty.
        if (!_docOpened || _isBitmapReady || _destRect.isEmpty()) {
            return;
        } else if (_canvas == null) {
            // Overlays use ARGB_8888 so they can keep transparency; other pages use RGB_565. A
            // failed allocation is reported with code 7.
            _refBitmap = createBitmap(_destRect.width(), _destRect.height(), _request.isOverlay ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            if (_refBitmap == null) {
                DpsLog.e(DpsLogCategory.PDF, "PageView.blit() createBitmap failed!");
                _pdfDoc.onPageBitmapReady(7, _currPageNum, null, null);
                return;
            }
            _canvas = new Canvas(_refBitmap.getBitmap());
        }

        if (_request.isOverlay) {
            // The reused bitmap is cleared to transparent on every overlay pass, so earlier
            // content does not show through.
            _refBitmap.getBitmap().eraseColor(Color.TRANSPARENT);
        }

        // handle bliting
        boolean isScreenFullyPainted = blitTilesToCanvas(_canvas, _currPageNum,
                _currZoomLevel, _srcRect, _destRect);
        
        if (isScreenFullyPainted) {
            DpsLog.d(DpsLogCategory.PDF, "blitTilesToScreen returns " + isScreenFullyPainted);
            _isBitmapReady = true;
        } else {
            // An incomplete paint returns without reporting; a later requestCanvasRedraw for this
            // page calls blit again.
            return;
        }

        if (_isBitmapReady) {
            DpsLog.d(DpsLogCategory.PDF, "isScreenFullyPainted returns " + _isBitmapReady);

            if (_pdfDoc != null) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, 
                        "%d %d PageView.onPageBitmapReady: %s %d", 
                        SystemClock.uptimeMillis(), hashCode(), _request.filePath, _currPageNum);

                // The bitmap is handed over while _refBitmap still holds it; it is released only
                // on a size change or on close.
                _pdfDoc.onPageBitmapReady(0, _currPageNum, _refBitmap.getBitmap(), _cropBox);
            }
        }

    }
    
    private void adjustWindowSize(Dimension scaledToFitAtFullZoomSize, double zoom)
    {
        Dimension newWindowSize = PdfUtils.calScaledSize(scaledToFitAtFullZoomSize, zoom);
        // Only a real change in size is pushed to the view manager, and only then are the zoom
        // limits read again.
        if (!_anchorWindowSize.equals(newWindowSize)) {
            _anchorWindowSize = newWindowSize;
            _docViewManager.setWindowSize( _anchorWindowSize.width, _anchorWindowSize.height);
            resetAllZoomLevels();
        }
    }
}
