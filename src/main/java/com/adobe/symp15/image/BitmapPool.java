package com.adobe.symp15.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import com.adobe.reader.ARUtils;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * BitmapPool pools and recycles bitmaps for efficient operation in a memory-constrained environment. It returns
 * a reference-counted bitmap with optional attributes.
 *
 * It drains bitmaps when a new bitmap would push the memory in use above 80% of the total number of bytes available.
 * It trims the pooled bitmaps when they reach half of the available memory.
 *
 */
@Singleton
public class BitmapPool
{

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    BitmapUtils _bitmapUtils;

    // Number of in-use bytes that must be reached before draining the pool
    private final int _maxMemoryBeforeBitmapPoolDrain;

    // Map of bitmaps stored by dimension and config
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();

    // Set of bitmaps that are still in use
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    // Max number of bytes the pooled bitmaps may retain
    private int _maxMemoryUsage = 0;
    // Current number of bytes retained by the pooled bitmaps
    private int _curMemoryRetained = 0;

    @Inject
    public BitmapPool()
    {
            // Injection has to run before the limits below are computed, because they read
            // _deviceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            // getMaxMemory() is taken as megabytes; both limits are in bytes. With 256, the drain
            // threshold is 214748364 bytes (80%) and the pool cap is 134217728 (half). A value of
            // 2048 or more overflows int.
            _maxMemoryBeforeBitmapPoolDrain = (int) ((_deviceUtils.getMaxMemory() * 1024 * 1024) * 0.80f);
            _maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
    }

    // This is called by any user of the bitmap pool.
    public synchronized RefCountedBitmap getBitmap(Dimension imageDimensions, Bitmap.Config config, boolean allocate)
    {
        Bitmap bitmap = null;

        BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(imageDimensions, config);
        BitmapPoolList bitmapList = _retainedBitmapMap.get(bitmapPoolKey);

        if (bitmapList != null)
        {
            bitmap = bitmapList.getBitmap();
        }

        RefCountedBitmap refCountedBitmap = null;
        if (bitmap != null)
        {
            // A reused bitmap leaves the pool, so its bytes no longer count as retained.
            _curMemoryRetained -= bitmap.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", imageDimensions.width, imageDimensions.height, allocate, config);
            // A pooled bitmap is handed out with null options, so it gets fresh recycle options
            // with sample size 1. That keeps it poolable again on release.
            refCountedBitmap = createRefCountedBitmap(bitmap, null, false);
        }
        else if (canCreateBitmap(imageDimensions, config))
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", imageDimensions.width, imageDimensions.height, allocate, config);
            refCountedBitmap = createBitmap(imageDimensions, config);
        }
        else
        {
            // drain() recycles every pooled bitmap and resets the retained count to zero before
            // the size check is repeated.
            drain();
            if (allocate)
            {
                // After draining if we can create a bitmap
                if (canCreateBitmap(imageDimensions, config))
                {
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", imageDimensions.width, imageDimensions.height, allocate, config);
                    refCountedBitmap = createBitmap(imageDimensions,config);
                }
            }
            else
            {
                refCountedBitmap = createBitmap(imageDimensions, config);
            }
        }

        return refCountedBitmap;
    }

    // Returns true if the pool holds a bitmap matching newRect and config
    public synchronized boolean canGetBitmap(Dimension newRect, Bitmap.Config config)
    {
        BitmapPoolKey key = new BitmapPoolKey(newRect, config);
        BitmapPoolList bitmapList = _retainedBitmapMap.get(key);
        return ((bitmapList != null) && !bitmapList.isEmpty());
    }

    // Returns true if a new bitmap of the newRect size fits below the drain threshold
    public synchronized boolean canCreateBitmap(Dimension newRect, Bitmap.Config config)
    {
        // The check uses the process-wide usage reported by DeviceUtils, not just pool bytes, so
        // outside allocations also count.
        int currentUsage = _deviceUtils.getCurrentMemoryUsage();
        int newSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(newRect.width, newRect.height, config);

        boolean result = ( currentUsage + newSize ) <= _maxMemoryBeforeBitmapPoolDrain;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", result,
                    currentUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());

        return result;
    }

    // Returns true if a new bitmap of the given size fits below the drain threshold
    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config)
    {
        return canCreateBitmap(new Dimension(width, height), config);
    }

    // Must be called to turn any Bitmap into a reference-counted bitmap
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bm, Options options)
    {
        RefCountedBitmap refCountedBitmap = null;

        if (bm != null)
        {
            refCountedBitmap = createRefCountedBitmap(bm, options, false);
        }

        return refCountedBitmap;
    }

    // Must be called to turn any Bitmap into a reference-counted PDF bitmap
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bm, Options options)
    {
        RefCountedPdfBitmap refCountedBitmap = null;

        if ((bm != null) && (options.inSampleSize == 1))
        {
            refCountedBitmap = (RefCountedPdfBitmap) createRefCountedBitmap(bm, options, true);
        }

        return refCountedBitmap;
    }

    // Try returning a bitmap to the pool
    public synchronized boolean returnBitmap(Bitmap bitmap, Options options)
    {
        boolean result = false;

        if ((bitmap != null) && bitmap.isMutable())
        {
            Dimension bmpRect = new Dimension(bitmap.getWidth(), bitmap.getHeight());

            // A bitmap not tracked in the in-use set is still accepted; the mismatch is only
            // logged.
            if (!removeWeakReferencedBitmap(bitmap))
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool",
                        bmpRect.width, bmpRect.height, bitmap.getConfig());
            }

            // Only re-use the bitmap when it was not subsampled
            if ((options != null) && (options.inSampleSize == 1))
            {
                // Place it in the pool!
                BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(bmpRect, bitmap.getConfig());
                BitmapPoolList bitmapList = _retainedBitmapMap.get(bitmapPoolKey);
                if (bitmapList == null)
                {
                    bitmapList = new BitmapPoolList();
                    _retainedBitmapMap.put(bitmapPoolKey, bitmapList);
                }
                // Return the bitmap to the BitmapPoolList
                bitmapList.returnBitmap(bitmap);
                // The retained count is raised before trim(), so this bitmap counts toward the cap
                // and may be trimmed at once.
                _curMemoryRetained += bitmap.getByteCount();
                trim();
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", bmpRect.width, bmpRect.height, bitmap.getConfig());
                result = true;
            }
            else
            {
                // No, just clear it.
                bitmap.recycle();
            }
        }
        else
        {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }
        return result;
    }

    /**
     * Recycles all pooled bitmaps and empties the map. In-use bitmaps are untouched. Returns the
     * number of bytes freed.
     */
    public synchronized int drain()
    {
        int byteDrained = 0;

        for (Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet())
        {
            BitmapPoolKey key = entry.getKey();
            BitmapPoolList list = entry.getValue();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
            byteDrained += list.drain();
        }

        // Ask the system to collect the recycled bitmaps
        if (byteDrained > 0)
        {
            System.gc();
        }

        // The map is cleared after the loop, never inside it, so the entrySet iteration is not
        // disturbed.
        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);
        return byteDrained;
    }

    public synchronized int getRetainedBitmapByteCount()
    {
        int retainedCount = 0;
        for (BitmapPoolList list : _retainedBitmapMap.values())
        {
            retainedCount += list.getByteCount();
        }
        return retainedCount;
    }

    /**
     * A gc is requested even when nothing was drained. The set is weak, so a collection can drop
     * unreferenced in-use entries before they are counted.
     */
    public synchronized void releaseResources(boolean dumpBitmaps)
    {
        int drained = drain();

        if ( drained == 0 )
            System.gc();

        int weakReferencedBytes = 0;
        for ( Bitmap bitmap : _weakReferencedBitmapSet )
            weakReferencedBytes += bitmap.getByteCount();

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", drained, weakReferencedBytes );

        if(dumpBitmaps)
        {
            dumpWeakReferencedBitmaps();
        }
    }

    /**
     * Every wrapped bitmap is added to the weak in-use set. This set only feeds byte counts, logs
     * and dumps. Entries vanish once the bitmap is no longer reachable.
     */
    private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bm, Options options, boolean fromPdf)
    {
        // Construct the RefCountedBitmap first
        RefCountedBitmap rcBitmap
                = (fromPdf)
                ? new RefCountedPdfBitmap(
                    bm,
                    (options == null) ? _bitmapUtils.createOptionsToRecycle(bm, 1) : options,
                    this)
                : new RefCountedBitmap(
                    bm,
                    (options == null) ? _bitmapUtils.createOptionsToRecycle(bm, 1) : options,
                    this);

        // Add weak-referenced bitmap
        _weakReferencedBitmapSet.add(bm);

        return rcBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap)
    {
        return _weakReferencedBitmapSet.remove(bitmap);
    }

    private synchronized RefCountedBitmap createBitmap(Dimension dim, Bitmap.Config config)
    {
        RefCountedBitmap refCountedBitmap = null;

        // An invalid dimension yields null rather than a call to Bitmap.createBitmap.
        if (!dim.isValid())
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dim.width, dim.height, config);
        }
        else
        {
            Bitmap bitmap = Bitmap.createBitmap(dim.width, dim.height, config);

            if (bitmap != null)
            {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dim.width, dim.height, config);
                refCountedBitmap = createRefCountedBitmap(bitmap, null, false);
            }
            else
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dim.width, dim.height, config);
            }
        }

        return refCountedBitmap;
    }

    /**
     * Does nothing below the cap. Otherwise it trims the least recently accessed lists until the
     * retained bytes are at or under the cap, or no non-empty list is left.
     */
    private synchronized void trim()
    {
        if (_curMemoryRetained < _maxMemoryUsage)
        {
            return;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);

        do
        {
            BitmapPoolList oldestBitmapPoolList = getBitmapListToBeTrimmed();
            if (oldestBitmapPoolList != null)
            {
                // Each pass asks for only the current excess. For example, with 150 MB retained
                // and a 128 MB cap, it asks for 22 MB, and the list frees whole bitmaps until it
                // has freed at least that much.
                int byteToFree = _curMemoryRetained - _maxMemoryUsage;
                _curMemoryRetained -= oldestBitmapPoolList.trim(byteToFree);
            }
            else
            {
                break;
            }
        }while(_curMemoryRetained > _maxMemoryUsage);

        // Some memory was freed, to get the exact value of the remaining bitmap bytes we have to call getRetainedBitmapByteCount()
        _curMemoryRetained = getRetainedBitmapByteCount();

    }

    /**
     * Picks the non-empty list with the earliest last access time. Empty lists are skipped, and
     * null is returned when all are empty.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed()
    {
        BitmapPoolList oldestBitmapPoolList = null;
        for (BitmapPoolList list : _retainedBitmapMap.values())
        {
            if (oldestBitmapPoolList == null && !list.isEmpty())
            {
                oldestBitmapPoolList = list;
                continue;
            }
            else if (!list.isEmpty() && list.getLastAccessTime().before(oldestBitmapPoolList.getLastAccessTime()))
            {
                oldestBitmapPoolList = list;
            }
        }
        return oldestBitmapPoolList;
    }

    private synchronized int getInUseBitmapByteCount()
    {
        int inuseCount = 0;
        for( Bitmap bitmap : _weakReferencedBitmapSet)
        {
            inuseCount += bitmap.getByteCount();
        }
        return inuseCount;

    }

    // Saves the bitmaps from the weak-referenced set to the SD card
    private synchronized void dumpWeakReferencedBitmaps()
    {
        int count = 0;
        for( Bitmap bitmap : _weakReferencedBitmapSet )
        {
            ARUtils.saveBitmapToSdCard(count, bitmap);
            count++;
        }
    }
}
