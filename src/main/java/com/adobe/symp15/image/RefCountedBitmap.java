package com.adobe.symp15.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

// This class is used by BitmapPool to provide reference counting of bitmap
public class RefCountedBitmap
{
    private final BitmapPool _pool;
    private Bitmap _bitmap;
    private Options _options;
    /**
     * The count starts at 1, so the creator holds the first reference. Each retain() must be
     * matched by exactly one release().
     */
    private int _referenceCount = 1;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;

    public RefCountedBitmap(Bitmap bitmap, Options options, BitmapPool pool)
    {
        if ( bitmap == null )
            throw new NullPointerException("Must pass in a non-null bitmap!");

        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }

    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }

    public synchronized void retain()
    {
        _referenceCount++;
    }

    /**
     * Releasing at zero throws. When the count hits zero, the bitmap goes back to the pool, or is
     * recycled if the pool rejects it. The field is then set to null, so later getBitmap() calls
     * return null.
     */
    public synchronized void release()
    {
        if (_referenceCount == 0){
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }

        _referenceCount--;

        // Check if ready to reclaim.
        if (_referenceCount == 0 && _bitmap != null)
        {
            // We have one chance to add to our pool.
            boolean bitmapAddedToPool = false;
            if ( _pool != null )
                bitmapAddedToPool = _pool.returnBitmap(_bitmap, _options);

            // Wipe the bitmap's reference, if not pooled, recycle it to save memory now.
            // Otherwise, let the BitmapPool recycle it when/if it needs to drain.
            if (!bitmapAddedToPool)
                _bitmap.recycle();

            _bitmap = null;
        }
    }

    public void setOptions(Options _options)
    {
        this._options = _options;
    }

    public void setViewport( Rect viewport )
    {
        _viewport = viewport;
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    public void setScalingFactor( float scalingFactor )
    {
        _scalingFactor = scalingFactor;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }

    /**
     * Hands the bitmap over to a new wrapper whose count starts at 1. This wrapper drops its
     * bitmap, so releasing it afterward neither pools nor recycles the bitmap.
     */
    public RefCountedPdfBitmap toPdf()
    {
        RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        pdfBitmap.setScalingFactor(_scalingFactor);
        pdfBitmap.setViewport(_viewport);
        _bitmap = null;
        return pdfBitmap;
    }
}
