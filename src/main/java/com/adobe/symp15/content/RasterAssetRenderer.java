/*
 * Decodes a raster image asset from its file path into a reference-counted bitmap, with scheduling
 * handled through the scheduler given to the base class.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Responsible for rendering a {@link RasterAsset}.
 */
public class RasterAssetRenderer extends AbstractRenderer
{
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    /**
     * Creates an instance of {@link RasterAssetRenderer}.
     */
    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> rasterScheduler, BitmapFactory bitmapFactory)
    {
        super(rasterScheduler);

        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render()
    {
        // Decodes on every call and caches nothing between renders; the result is whatever the
        // bitmap factory returns for the path.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", " + "uri:" + _asset.uri;
    }
}
