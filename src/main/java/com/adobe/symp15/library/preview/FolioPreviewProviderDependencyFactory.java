/*
 * Builds the parts FolioPreviewProvider is made of: a memory cache, a disk cache kept in an
 * app-private directory, a remote preview source and prefetchers, handing each the shared
 * utilities it received. Most collaborators arrive through the constructor, but _helper is set by
 * field injection afterwards, so createDiskCache works only once injection is complete.
 */
package com.adobe.symp15.library.preview;

import android.content.Context;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.persistence.ApplicationOpenHelper;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {

    /**
     * Set after the constructor returns; read only by createDiskCache for the disk record manager.
     */
    @Inject
    ApplicationOpenHelper _helper;

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;

    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;

    private final DistributionService _distributionService;

    @Inject
    public FolioPreviewProviderDependencyFactory(
            SignalFactory signalFactory,
            BackgroundExecutor executor,
            FileUtils fileUtils,
            BitmapFactory bitmapFactory,
            StreamFactory streamFactory,
            DistributionService distributionService)
    {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    private static final String CACHE_DIR_NAME = "FolioPreviewProviderCache";

    /**
     * Context.getDir returns the named directory in the app's private storage and creates it if
     * needed; MODE_PRIVATE keeps it readable by this app only.
     */
    private static File getCacheDirectory()
    {
        Context applicationContext = MainApplication.getAppContext();
        return applicationContext.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
    }




    /**
     * Each call makes a new cache over the same directory; the provider calls it once, in its
     * constructor.
     */
    public PreviewCache createDiskCache() {
        return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils,
                _streamFactory, _bitmapFactory, _executor);
    }

    public PreviewCache createMemoryCache() {
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * Passes the provider itself so the prefetcher can submit requests through it, together with
     * the shared signal factory and executor.
     */
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache previewCache, FolioPreviewProvider previewProvider,
                                                     PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                     int portraitWidth, int landscapeWidth, List<Folio> folios,
                                                     Orientation orientation) {
        return new PreviewPrefetcher(previewCache, previewProvider, priorityGenerator, portraitWidth, landscapeWidth, folios,
                orientation, _signalFactory, _executor);
    }
}
