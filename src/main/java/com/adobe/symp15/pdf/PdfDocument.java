/*
 * Base for PDF documents shared through a library. It holds a reference count that the library
 * manages, a list of sinks told when an asynchronous page bitmap is ready, and the _renderPending
 * flag that allows only one page request at a time. Subclasses open the file and render pages;
 * close clears both the open and pending flags.
 */
package com.adobe.symp15.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.symp15.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument {
    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    protected volatile boolean _opened = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    public synchronized void AddRef() {
        _refCount++;
    }

    /**
     * Returns the new count, and the library closes and unmaps the document when it reaches 0.
     * Releasing at 0 throws: for example, two AddRef calls allow exactly two Release calls.
     */
    public synchronized int Release() {
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        return --_refCount;
    }

    /**
     * Null and already-attached sinks are ignored, so attaching twice needs only one detach.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    /**
     * Returns true unconditionally; the real open state is kept in _opened.
     */
    public boolean open() {
        return true;
    }

    public boolean isOpened() {
        return _opened;
    }

    public synchronized void close() {
        _renderPending.set(false);
        _opened = false;
    }

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest req);

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest req);

    public abstract void cancelGetPageBitmap();


    public String getFilePath() {
        return _filePath;
    }

    /**
     * The pending flag is cleared first so that a sink can start the next request from inside its
     * callback.
     */
    public void onPageBitmapReady(final int status, final int jobToken, final Bitmap  pdfBitmap, final Rect cropBox) {
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink>    sinkListDup;

        // Notify a copy so sinks may attach or detach while being called.
        synchronized (this) {
            sinkListDup = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        for (IPdfDocumentAdviseSink sink : sinkListDup) {
            sink.onPageBitmapReady(status, jobToken, pdfBitmap, cropBox);
        }
    }
}
