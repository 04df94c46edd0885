package com.adobe.symp15.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

// This class is used by BitmapPool to provide reference counting of PDF bitmap
public class RefCountedPdfBitmap extends RefCountedBitmap
{
    public RefCountedPdfBitmap(Bitmap bitmap, Options options, BitmapPool pool)
    {
        super(bitmap, options, pool);
    }

    private Rect _cropBox = null;

    /**
     * The crop box is stored as a reference and is not copied.
     */
    public synchronized void setCropBox(Rect cropBox)
    {
        _cropBox = cropBox;
    }

    public synchronized Rect getCropBox()
    {
        return _cropBox;
    }

    private long _renderedDur = 0;
}
