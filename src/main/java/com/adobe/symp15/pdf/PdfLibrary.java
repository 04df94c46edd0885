/*
 * Base for PDF back ends, whose state is static and shared by every instance: the app context, a
 * path-to-document map and the current document. Documents are reference counted. newPdfDocument
 * and onGetPageBitmap add references; releasePdfDocument removes them and closes and unmaps a
 * document at zero. releaseResources drops the current document and closes anything still mapped.
 */
package com.adobe.symp15.pdf;

import android.content.Context;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary {
    protected static boolean _initialized = false;
    protected static Context _appContext = null;
    protected static PdfDocument _currentPdf = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    /**
     * Each construction replaces the shared map with an empty one, so documents cached by an
     * earlier instance are no longer found.
     */
    public PdfLibrary(Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("context was null");
        }

        _appContext = appContext;
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public abstract PdfDocument newPdfDocument(String filePath);

    /**
     * Does nothing before a subclass sets _initialized, or for null. With a count of 2, the first
     * call only lowers the count; the second closes the document and removes its path.
     */
    public synchronized void releasePdfDocument(PdfDocument pdf) {
        if (_initialized) {
            if (pdf != null) {
                if (pdf.Release() == 0) {
                    DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdf.getFilePath());
                    pdf.close();
                    _pdfDocMap.remove(pdf.getFilePath());
                }
            }
        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }

    /**
     * The current document holds one extra reference. The old one is released before the new one
     * gains its reference, so if pdf is already current with a count of 2, the count drops to 1
     * and rises back to 2 instead of closing.
     */
    public synchronized void onGetPageBitmap(PdfDocument pdf) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdf.getFilePath());

        /*
         * Release the previous current pdf.
         * Set _currentPdf to pdf.
         */
        releasePdfDocument(_currentPdf);

        _currentPdf = pdf;  // AddRef
        _currentPdf.AddRef();
    }

    /**
     * After the current document is dropped, anything still mapped was never fully released; it is
     * closed whatever its count, and the map is emptied.
     */
    public synchronized void releaseResources() {
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            if (!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());

                for (Map.Entry<String, PdfDocument> pair : _pdfDocMap.entrySet()) {
                    pair.getValue().close();
                }

                _pdfDocMap.clear();
            }
        }
    }

    public abstract void postToWorkerThread(Runnable r);
}
