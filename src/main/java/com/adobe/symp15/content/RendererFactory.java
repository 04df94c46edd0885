package com.adobe.symp15.content;

import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.pdf.PdfLibrary;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton responsible for creating the correct type of
 * {@link AbstractRenderer} for a given {@link Asset}.
 */
@Singleton
public class RendererFactory
{
    private final BackgroundExecutor _executor;

    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    @Inject
    PdfManager _pdfManager;

    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor)
    {
        _executor = executor;
        // PDF and raster work use separate schedulers, so each queue can be cancelled on its own.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Returns a new {@link AbstractRenderer} for the given asset. For PDF assets
     * the renderer's content declared size is set to the asset's size.
     * 
     * @return renderer A {@link AbstractRenderer} for this asset.
     */
    public AbstractRenderer rendererForAsset(final Article article, final Asset asset)
    {
        AbstractRenderer renderer;
        if (asset instanceof PdfAsset)
        {
            // Renderers created here are never viewport-scalable, so setViewport on them throws.
            renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        }
        else if (asset instanceof RasterAsset)
        {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        }
        else
        {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    public AbstractRenderer rendererForPdfAsset(final Article article, final PdfAsset asset, final boolean isOverlayMode, final boolean isViewportMode)
    {
        AbstractRenderer renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, isViewportMode, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        // As with rendererForAsset, the declared size defaults to the asset's size.
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    /**
     * Cancels all tasks of the schedulers of this renderer factory and then
     * schedules the release of the resources of the underlying pdf library.
     */
    public void releaseResources() {
        // Pending render tasks are cancelled first.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // submit a task to pdf scheduler to release resource of pdfLibrary 
        Callable<Boolean> releaseResourceCallable = newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary());
        ListenableFutureTask<Boolean> releaseResourceFuture = ListenableFutureTask.create(releaseResourceCallable);
        // The release runs as a task on the PDF scheduler, so it is ordered with PDF render work.
        _pdfScheduler.schedule(releaseResourceFuture, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                // The task returns true only if releaseResources completes without throwing.
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
