/*
 * PDF library backed by MuPDF. It starts the worker thread that runs posted tasks such as document
 * teardown, and it caches one reference-counted MuPdfDocument per file path in the shared map.
 */
package com.adobe.symp15.pdf;

import android.content.Context;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {
    @Inject
    static BitmapPool _bitmapPool;
    private static MuPdfWorkerThread _workerThread = null;

    /**
     * Blocks until the worker thread has created its Handler, so later posts find it. The while
     * loop rechecks readiness after each wakeup, and an interrupt ends the wait early without an
     * error. _workerThread is static, so a second construction replaces the thread used by every
     * instance.
     */
    public MuPdfLibrary(Context context) {
        super(context);
        _initialized = true;

        final Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();

        synchronized(readySignal) {
            try {
                while(!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument doc = (MuPdfDocument)_pdfDocMap.get(filePath);

        if (doc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

            doc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, doc);
        }

        doc.AddRef();

        return doc;
    }

    @Override
    public void postToWorkerThread(Runnable r) {
        _workerThread.post(r);
    }
}
