/*
 * PDF document rendered asynchronously through a PageView. A page request made before the document
 * is open opens it; later requests ask for bitmaps, and results reach listeners through the base
 * class's sink notification. onOpened sets the open flag that switches between the two paths.
 */
package com.adobe.symp15.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.adobe.symp15.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument {
    private final PageView _pageView;

    public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String filePath) {
        super(pdfLibrary, filePath);
        // The view is given this document, so the two are tied together for the document's
        // lifetime.
        _pageView = new PageView(this);
    }

    @Override
    public synchronized void close() {
        super.close();
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable r) {
        if (_pdfLibrary == null)
            throw new IllegalStateException("_pdfLibrary is null");

        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(r);
    }

    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest req) {
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        _pdfLibrary.onGetPageBitmap(this);

        if (!_opened) {
            _pageView.openDocument(req);
        } else {
            _pageView.getPageBitmap(req);
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest req) {
        // Synchronous rendering is not offered by this document; this always returns null.
        return null;
    }

    @Override
    public void cancelGetPageBitmap() {
        // The view is asked to cancel only if a request was actually pending, and the flag is
        // cleared either way.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public void trimCache(ARDocViewManager viewManager) {
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary)_pdfLibrary).trimCache(viewManager);
        }
    }

    public void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }
}
