/*
 * Loads the native reader library from the app's data directory and, only if that succeeds,
 * initializes the reader app and a viewer; otherwise it logs the failure and stays uninitialized.
 * Document requests return one shared, reference-counted document per file path. Worker-thread
 * posts and cache trims go to the viewer when it exists, and releasing resources also trims caches
 * and empties the bitmap pool.
 */
package com.adobe.symp15.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary {

    public TetraPdfLibrary(Context context) {
        super(context);

        String libPath = context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
        // _initialized comes from the base class and gates document creation; the viewer is only
        // built when this is true.
        _initialized = JNIInitializer.ensureInit(libPath);

        if (_initialized) {
            ARApp.init(_appContext);
            // _arViewer is static, so each successful construction replaces the viewer seen by
            // every instance.
            _arViewer = new ARViewer(_appContext,this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        // The path check runs before the initialization check, so a bad path throws even when the
        // library is unusable.
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        PdfDocument result = null;
        // When uninitialized, this returns null instead of throwing.
        if (_initialized) {
            // The bitmap pool is notified on every request, including cache hits.
            ARApp.getBitmapPool().onNewPDFDocument();
            result = _pdfDocMap.get(filePath);
            if (result == null) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
                result = new TetraPdfDocument(this, filePath);
                _pdfDocMap.put(filePath, result);
            }
            // AddRef runs for both new and cached documents, so each call adds one reference.
            result.AddRef();
        }
        return result;
    }

    @Override
    public void postToWorkerThread(Runnable runnable) {
        // The viewer is null if native init failed, and the runnable is then silently dropped.
        if (_arViewer != null) {
            _arViewer.postToWorkerThread(runnable);
        }
    }

    @Override
    public synchronized void releaseResources(){
        super.releaseResources();
        // Passing null trims without naming a specific view manager.
        trimCache(null);
        ARApp.getBitmapPool().releaseResource();
    }

    public synchronized void trimCache(ARDocViewManager docViewManager) {
        if (_arViewer != null) {
            _arViewer.trimCache(docViewManager);
        }
    }

    private static ARViewer _arViewer = null;

}
