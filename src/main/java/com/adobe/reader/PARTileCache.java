/*
 * Keeps rendered tiles in a synchronized map and gives each instance its own tile directory on
 * disk. Lookups and removals build a PARTileKey from page, row and column span, zoom, rotation,
 * draw key and pixel format, so both must pass the same values to hit the same entry. Removing a
 * tile also releases the cache's reference to it. Size and fit queries are passed on to the
 * app-wide bitmap pool.
 */
package com.adobe.reader;

import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

class PARTileCache
{
    private SynchronizedTileCache mMap = null;
    private int mCacheID = 0;

    /**
     * Shared by every instance; incrementAndGet makes the first ID 1 and keeps IDs distinct even
     * when caches are built on different threads.
     */
    private static final AtomicInteger cacheIDGenerator = new AtomicInteger(0);

    private final int kInitialCapacity = 5;
    private final float kLoadFactor = 0.75f;

    /**
     * Stays null when there is no base tile path or the directory cannot be made; when set it ends
     * with a separator, so a file name can be appended directly.
     */
    private String mDiskCachePath = null;

    public String getDiskCachePath() {
        return mDiskCachePath;
    }


    public PARTileCache()
    {
        mMap = new SynchronizedTileCache(kInitialCapacity, kLoadFactor);

        // The ID must be assigned before setDiskCachePath runs, because that method uses it as the
        // directory name.
        mCacheID = cacheIDGenerator.incrementAndGet();

        setDiskCachePath();
    }
    
    public PARTile getTile(int pageNum, int rowStart, double normalizedZoom, int rowCount, int columnStart, int colCount, int rotation, int drawKey, int pixelFormat, boolean forSafeToRead) {
        PARTileKey key = new PARTileKey(pageNum, rowStart, normalizedZoom, rowCount, columnStart, colCount, rotation, drawKey, pixelFormat);
        
        return mMap.getTile(key, forSafeToRead);
    }

    public void removeTile(int pageNum, int rowStart, double normalizedZoom, int rowCount, int columnStart, int colCount, int rotation, int drawKey, int pixelFormat) {
        PARTileKey key = new PARTileKey(pageNum, rowStart, normalizedZoom, rowCount, columnStart, colCount, rotation, drawKey, pixelFormat);
        
        removeTile(key);
    }
    
    public boolean canFitTile(int width, int height, int format) {
        // format 3 asks for a bitmap with alpha
        return ARApp.getBitmapPool().canObtainBitmap(width, height, false, format == 3);
    }
    
    public int calculateTileWidth(int width, int format) {
        return ARApp.getBitmapPool().getBitmapWidth(width, format);
    }
    
    public int calculateTileHeight(int height, int format) {
        return ARApp.getBitmapPool().getBitmapHeight(height, format);
    }
    
    /**
     * The tile's reference is released only if the key was actually present; a missing key does
     * nothing.
     */
    private void removeTile(PARTileKey key) {
        PARTile tile = mMap.remove(key);
        if(tile != null) {
            tile.releaseRef();
        }
    }
    
    private void setDiskCachePath() {
        String cachePath = ARViewer.mTileCachePath;

        if(cachePath != null) {
            // For example, a base path "/x/tiles" and cache ID 3 give "/x/tiles/3".
            String diskCachePath = cachePath + File.separator + mCacheID;
            try {
                File diskCacheDir = new File(diskCachePath);
                boolean exist = diskCacheDir.exists();
                if (!exist)
                    exist = diskCacheDir.mkdirs();
                // If mkdirs fails, mDiskCachePath stays null.
                if (exist) {
                    mDiskCachePath = diskCachePath + File.separator;
                }
            } catch (SecurityException e) {
                // A SecurityException from exists or mkdirs is only logged, and the path stays
                // null.
                Log.d("PARTileCache", "In Security Exception");
            }

        }
    }
}
