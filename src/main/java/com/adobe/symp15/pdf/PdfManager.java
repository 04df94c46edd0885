/*
 * Singleton that chooses the PDF back end. Each library is built lazily, at most once, through its
 * own holder class, and PdfUtils.enableMuPDF decides which one getPdfLibrary returns. It also
 * builds a prioritized task scheduler over the injected executor.
 */
package com.adobe.symp15.pdf;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.utils.PdfUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
    @Inject
    BackgroundExecutor _backgroundExecutor;
    PrioritizedTaskScheduler<Integer>	_taskScheduler;

    /**
     * Holder idiom: the JVM initializes this class, and so builds the library, only when the field
     * is first read; class initialization is thread-safe.
     */
    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor) {
        // The executor comes in through the constructor, as the scheduler built here needs it.
        _backgroundExecutor = backgroundExecutor;
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    /**
     * The flag is read on every call, so changing it switches which shared library is returned; a
     * library already created stays alive.
     */
    public PdfLibrary getPdfLibrary() {
        PdfLibrary pdfLibrary;
        if (PdfUtils.enableMuPDF) {
            pdfLibrary = MuPdfLibraryHolder.muPdfLibraryInstance;
        } else {
            pdfLibrary = TetraPdfLibraryHolder.tetraPdfLibraryInstance;
        }
        return pdfLibrary;
    }
}
