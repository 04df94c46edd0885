/*
 * PDF document backed by MuPDFCore. The constructor opens the file and counts its pages, and pages
 * are rendered synchronously into bitmaps taken from a shared pool. Closing hands the native
 * teardown to the library's worker thread. It keeps the base class's one-render-at-a-time rule
 * through _renderPending, and it makes itself the library's current document before each render.
 */
package com.adobe.symp15.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.image.BitmapPool;
import com.adobe.symp15.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {
    private final BitmapPool _bitmapPool;
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;

    /**
     * Any exception while opening is caught and leaves _opened false. A file that opens but
     * reports zero pages stays marked open and is only logged.
     */
    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath) {
        super(pdfLibrary, filePath);
        _bitmapPool = bitmapPool;

        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception ex) {
            _opened = false;
        }

        if (!_opened || _numPages == 0)
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
    }

    @Override
    public synchronized void close() {
        super.close();

        // The base close has already cleared _opened, so new renders are refused at once, while
        // the native core is destroyed later on the worker thread.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    /**
     * Called only from the runnable posted by close; setting the field to null makes a repeated
     * close do nothing.
     */
    private void closeInternal() {
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }

    @Override
    public void getPageBitmapAsync(final PdfPageBitmapRequest req) {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest req) {
        RefCountedBitmap refBm = null;

        if (_opened) {
            // Only one render may be in flight per document, and a second concurrent call throws
            // instead of waiting.
            if (!_renderPending.compareAndSet(false, true)) {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }

            // Makes this the library's current document; that adds a reference here and releases
            // the previous current document.
            _pdfLibrary.onGetPageBitmap(this);

            // The pooled bitmap is sized to the source rectangle: for example, a 200x100 srcRect
            // gets a 200x100 bitmap.
            Dimension size = new Dimension(req.srcRect.width(), req.srcRect.height());

            try {
                refBm = _bitmapPool.getBitmap(size, Bitmap.Config.ARGB_8888, false);

                if (refBm != null) {
                    // This is the full page size at the requested zoom. A declared 612x792 page at
                    // zoom 1.5 gives 918x1188, and only the srcRect part of that is drawn into the
                    // bitmap.
                    int width = (int) Math.round(req.declaredSize.width * req.zoomLevel);
                    int height = (int) Math.round(req.declaredSize.height * req.zoomLevel);
                    _muPdfCore.drawPage(refBm.getBitmap(), req.pageNum, width, height, req.srcRect.left, req.srcRect.top, req.srcRect.width(), req.srcRect.height(), req.isOverlay);

                    // Thread.interrupted also clears the interrupt flag; an interrupted render
                    // releases its bitmap and returns null.
                    if (Thread.interrupted()) {
                        refBm.release();
                        refBm = null;
                    }
                }

            } catch (OutOfMemoryError oom) {
                throw oom;
            } finally {
                // Cleared on every exit, including an OutOfMemoryError, so the next request is not
                // rejected.
                _renderPending.set(false);
            }
        }

        // Null when the document is not open, when the pool gave no bitmap, or when the render was
        // interrupted.
        return refBm;
    }

    @Override
    public void cancelGetPageBitmap() {
        // Only clears the flag; a drawPage call already running is not stopped.
        _renderPending.set(false);
    }
}
