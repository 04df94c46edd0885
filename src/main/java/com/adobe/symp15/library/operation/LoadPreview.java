/*
 * Makes sure a folio's library preview image is in the ImageLoader disc cache and records the
 * absolute path of the cached file. doWork gets the preview URL for the folio and orientation from
 * DistributionService and finds the cache file for that URL. It downloads only when that file is
 * missing. A null bitmap raises FileNotFoundException, which Operation.run stores as the throwable
 * and turns into the FAILED state. getPreviewImagePath returns null until doWork reaches its last
 * step.
 */
package com.adobe.symp15.library.operation;

import android.graphics.Bitmap;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
    @Inject
    FolioViewUtils _folioViewUtils;
    
    @Inject
    DistributionService _distributionService;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    ImageLoader _imageloader;
    
    private String _previewImageURL;
    
    private Folio _folio;
    private Orientation _orientation;
    
    protected LoadPreview(final Folio folio, final Orientation orientation, int width, int height)
    {
        super(false); // Loading preview doesn't modify the state of a Folio.
        _folio = folio;
        _orientation = orientation;
        // Gives the operation a loader before injection; LoadPreview$$InjectAdapter later
        // overwrites it with the bound instance.
        _imageloader = ImageLoader.getInstance();
    }
    
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // This runs after super.postConstruct, so the signals exist and the manager has registered
        // the operation before the folio registers it as owner; triggerCompletion later calls the
        // owner's operationComplete.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        String previewUrlString = _distributionService.getLibraryPreviewURL(_folio, _orientation);
        // The disc cache maps the URL to a File whether or not it exists yet, so the exists()
        // check alone decides between a cache hit and a download.
        File imageFile = _imageloader.getDiscCache().get(previewUrlString);
        
        if (imageFile.exists() == false)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os.Process.myTid(), _folio.getId());
            // This blocks the operation's thread until the image is decoded, and returns null on
            // failure.
            Bitmap bitmap = _imageloader.loadImageSync(previewUrlString);
            if (bitmap == null)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", android.os.Process.myTid(), _folio.getId());
                throw new FileNotFoundException(_folio.getId() + " download failed.");
            }
            
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android.os.Process.myTid(), _folio.getId());
        }
        
        // The path is stored both on a cache hit and after a successful download.
        _previewImageURL = imageFile.getAbsolutePath();
        
    }
    
    public String getPreviewImagePath()
    {
        return _previewImageURL;
    }

}
