package com.adobe.symp15.image;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static com.adobe.symp15.debug.log.DpsLogCategory.BITMAP_POOLING;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory
{
    // Largest width or height a decoded bitmap may have; larger images are sampled down.
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    BitmapPool _bitmapPool;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    FolioViewModel _model;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    SettingsService _settingService;

    @Inject
    public BitmapFactory ()
    {
        // The constructor injects itself through the application graph, so fields are set even
        // when the class is built with new rather than by the adapter's get().
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Decodes the asset, reusing the bitmap held in prevOptions.inBitmap when size and sample rate
     * still match. Returns the options with inBitmap set to the new result, which is null if
     * decoding failed or ran out of memory, so the next call can reuse it.
     */
    public Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState state,
            Asset asset, android.graphics.BitmapFactory.Options prevOptions)
    {
        Bitmap prevBitmap = null;
        Options options = prevOptions;

        if (options == null)
        {
            options = new Options();

            options.inMutable = true;

            // Pick a sample rate that keeps the decoded bitmap within MAX_BITMAP_SIZE.
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else if (prevOptions.inBitmap != null)
        {
            // Reuse is kept only for unsampled decodes whose bitmap exactly matches the asset
            // size; any other case recycles the old bitmap before picking a new sample rate.
            if ( (options.inSampleSize == 1) &&
                 (asset.size.width == options.inBitmap.getWidth()) &&
                 (asset.size.height == options.inBitmap.getHeight()) )
            {
                // Fall through if the previous size and sample rate are ok, and have not changed
            }
            else
            {
                // Remove recycled bitmap if we don't want it anymore
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        String fileName = asset.uri.getPath();
        try
        {
            prevBitmap = android.graphics.BitmapFactory.decodeFile(fileName, options);
        }
        catch (OutOfMemoryError e)
        {
            // Out of memory is reported and swallowed; prevBitmap stays null, so the returned
            // options carry no bitmap.
            _memoryManager.onOutOfMemory(overlay, state);
        }

        options.inBitmap = prevBitmap;

        return options;
    }

    /**
     * Decodes the file at the given path, sampled down so that neither dimension exceeds
     * MAX_BITMAP_SIZE. When no sampling is needed, a bitmap from the pool is reused.
     * @param filePath - The path of the image file.
     * @return The decoded bitmap, or null if decoding failed.
     */
    public RefCountedBitmap decodeFile(final String filePath)
    {
        String localPath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        // Get dimensions for scaling
        Dimension nominalSize = getDimensions(localPath);
        // For example, a 5000x3000 image with MAX_BITMAP_SIZE 2048 gives sampleSize 4 and a scaled
        // size of 1250x750.
        int sampleSize = getMinimumInSampleSize(nominalSize);
        Dimension scaledSize = getScaledDimensions(nominalSize, sampleSize);

        RefCountedBitmap refBitmap = null;
        Bitmap newBitmap = null;
        // Only unsampled decodes use the pool, since the pooled bitmap must match the final
        // decoded size exactly.
        if (sampleSize == 1)
        {
            // Get the bitmap from the pool if we are pre-sizing(the most general case)
            refBitmap = _bitmapPool.getBitmap(scaledSize, ARGB_8888, false);
            if (refBitmap != null)
            {
                Options decodeOpts = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), sampleSize);
                newBitmap = android.graphics.BitmapFactory.decodeFile(localPath, decodeOpts);
                // The decoder may return a different bitmap than the one passed in; anything but
                // the pooled bitmap itself counts as failure.
                if ((newBitmap != null) && (newBitmap == refBitmap.getBitmap()))
                {
                    refBitmap.setOptions(decodeOpts);
                }
                else
                {
                    // Decoding into the pooled bitmap failed, so give it back
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        else
        {
            // No bitmap to recycle, so decoding allocates a new one.
            Options decodeOpts = _bitmapUtils.createOptionsToRecycle(null, sampleSize);
            newBitmap = android.graphics.BitmapFactory.decodeFile(localPath, decodeOpts);
            // The newly decoded bitmap, which may be null, is handed to the pool to be reference
            // counted.
            refBitmap = _bitmapPool.refCountBitmap(newBitmap, decodeOpts);
        }

        if (refBitmap == null)
        {
            DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refBitmap;
    }

    public RefCountedBitmap decodeByteArray(final byte[] data, final int offset, final int length)
    {
        // Get sample size and scaled dims for contextual pooling
        Dimension nominalSize = getDimensions(data, offset, length);
        int sampleSize = getMinimumInSampleSize(nominalSize);
        Dimension scaledSize = getScaledDimensions(nominalSize, sampleSize);
        RefCountedBitmap refBitmap = null;
        Bitmap newBitmap = null;

        if (sampleSize == 1)
        {
            // Get the bitmap from the pool if we are pre-sizing(the most general case)
            refBitmap = _bitmapPool.getBitmap(scaledSize, ARGB_8888, false);
            if (refBitmap != null)
            {
                Options decodeOpts = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), 1);
                newBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, decodeOpts);
                // Same rule as decodeFile: the decode must have filled the pooled bitmap itself,
                // or the pooled bitmap is released.
                if ((newBitmap == null) || (newBitmap != refBitmap.getBitmap()))
                {
                    DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    refBitmap.release();
                    refBitmap = null;
                }
                else
                {
                    refBitmap.setOptions(decodeOpts);
                }
            }
        }
        else
        {
            Options decodeOpts = _bitmapUtils.createOptionsToRecycle(null, sampleSize);
            newBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, decodeOpts);
            refBitmap = _bitmapPool.refCountBitmap(newBitmap, decodeOpts);
        }

        if (refBitmap == null)
        {
            // This message names decodeFile although it is logged from decodeByteArray.
            DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refBitmap;
    }

    /**
     * Returns the minimum downsample rate that keeps both dimensions within MAX_BITMAP_SIZE.
     * @param nominalSize - The size to find the minimum sample size for.
     * @return The minimum downsampling size, a power of 2.
     */
    public int getMinimumInSampleSize(final Dimension nominalSize)
    {
        int sampleSize;
        // Sizes at or below the limit need no sampling. An image whose bounds could not be read
        // reports its size as -1x-1 and also gets 1.
        if ((nominalSize.width > MAX_BITMAP_SIZE) || (nominalSize.height > MAX_BITMAP_SIZE))
        {
            // get the ratio roughly as what the max size divides the max dimension
            // we have to use ceiling here, too because we are sampling
            // the inverse of the scale. By taking ceil of what we divide by,
            // we will always scale down at least this much.
            int maxCeil = (nominalSize.width > nominalSize.height) ? (int) Math.ceil((double) nominalSize.width / MAX_BITMAP_SIZE)
                    : (int) Math.ceil((double) nominalSize.height / MAX_BITMAP_SIZE);
            // now round that ratio to the ceiling of a power of 2
            double log = Math.ceil(Math.log(maxCeil) / Math.log(2));
            // Example with MAX_BITMAP_SIZE 2048: a width of 5000 gives ceil(5000/2048) = 3,
            // log2(3) rounds up to 2, so sampleSize is 4.
            sampleSize = (int) Math.pow(2.0, (int) (log));
        }
        else
        {
            sampleSize = 1;
        }

        return sampleSize;
    }

    /**
     * Returns the dimensions expected after decoding with the given inSampleSize.
     * 
     * @param originalSize - The size to be sampled.
     * @param inSampleSize - The sample size to use.
     * @return Returns a Dimensions structure with the new width and height.
     */
    public Dimension getScaledDimensions (final Dimension originalSize, final int inSampleSize)
    {
        // A sample size below 1 would divide by zero or scale up, so it is rejected.
        if (inSampleSize < 1)
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        final Dimension resizedDimensions;
        if (inSampleSize == 1)
        {
            // No scaling
            resizedDimensions = originalSize;
        }
        else
        {
            // Integer division truncates, so 1001 / 2 gives 500.
            int width = originalSize.width / inSampleSize;
            int height = originalSize.height / inSampleSize;
            resizedDimensions = new Dimension(width,height);
        }

        return resizedDimensions;
        
    }
    
    /*
     * Returns a new bitmap that is the input bitmap resized to the given width and height. If the
     * width and height is the same as the original bitmap, the original bitmap is returned. The
     * resized bitmap should be released by the caller or may return back into the pool for reuse.
     * The original bitmap is not modified and continues to be managed by the caller.
     * 
     * @param bitmapToScale
     *          a refcounted bitmap
     * @param width
     *          width of bitmap in pixels
     * @param height
     *          height of bitmap in pixels
     * 
     * @return RefCountedBitmap of resized bitmap
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap bitmapToScale, int width, int height)
    {
        Bitmap inBitmap = bitmapToScale.getBitmap();
        int inWidth = inBitmap.getWidth();
        int inHeight = inBitmap.getHeight();

        // When the size already matches, the caller's bitmap is returned unchanged with no extra
        // reference taken.
        if ( (width != inWidth) || (height != inHeight) )
        {
            // The pooled target has to be exactly width by height for the draw rectangle to fill
            // it completely.
            bitmapToScale = _bitmapPool.getBitmap(new Dimension(width, height), ARGB_8888, false);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.setBitmap(bitmapToScale.getBitmap());
            canvas.drawBitmap(inBitmap, null, new Rect(0, 0, width, height), paint);
            // Options are cleared because this bitmap was drawn, not decoded, so no decode options
            // describe it.
            bitmapToScale.setOptions(null);
        }

        return bitmapToScale;
    }

    /**
     * Copies the contents of the given PDF bitmap into a new ref-counted PDF bitmap.
     * Returns null if the given bitmap is null.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap pdfBitmap)
    {
        RefCountedPdfBitmap rcb = null;
        if (null != pdfBitmap)
        {
            // Draining the pool first frees memory for the copy below.
            if (!_bitmapPool.canCreateBitmap(pdfBitmap.getWidth(), pdfBitmap.getHeight(), pdfBitmap.getConfig()))
            {
                // If we can't create this bitmap, try to release memory to make room for it.
                _bitmapPool.drain();
            }

            Config config = pdfBitmap.getConfig();
            // The copy keeps the source's config and mutability, so the original bitmap stays with
            // the caller.
            Bitmap bitmap = pdfBitmap.copy(config, pdfBitmap.isMutable());

            // Sample size is 1 because the copy is not sampled.
            Options decodeOptions = _bitmapUtils.createOptionsToRecycle(bitmap, 1);
            rcb = _bitmapPool.refCountPdfBitmap(bitmap, decodeOptions);
        }
        return rcb;
    }

    public void releaseResources(boolean pauseThreads)
    {
        _bitmapPool.releaseResources(pauseThreads);
    }

    private Dimension getDimensions(String filePath)
    {
        // Get intrinsic size of bitmap without loading it into memory
        Options docOpts = new Options();
        // Only the bounds are read, so no pixel memory is allocated; outWidth and outHeight stay
        // -1 if the header cannot be read.
        docOpts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filePath, docOpts);
        return new Dimension(docOpts.outWidth, docOpts.outHeight);
    }

    private Dimension getDimensions(final byte[] data, final int offset, final int length)
    {
        Options docOpts = new Options();
        docOpts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, docOpts);
        return new Dimension(docOpts.outWidth, docOpts.outHeight);
    }

    private static int getMaxBitmapSize()
    {
        int max;
        // Pick the max bitmap size from the largest screen dimension.
        int max2048Devices = 2048;
        int max4096Devices = 4096;

        // The system display metrics are read once, in the static initialiser, before any
        // injection has run.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int maxScreenDim = Math.max(dm.widthPixels, dm.heightPixels);

        // Screens up to 2048 px get 2048; anything larger gets 4096, and screens beyond 4096 are
        // logged as unsupported but still capped at 4096.
        if (maxScreenDim > max2048Devices)
        {
            if ((maxScreenDim > max2048Devices) && (maxScreenDim <= max4096Devices))
            {
                max = max4096Devices;
            }
            else
            {
                DpsLog.e(BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxScreenDim);
                max = max4096Devices;
            }
        }
        else
        {
            max = max2048Devices;
        }

        DpsLog.v(BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", max);
        return max;
    }
}
