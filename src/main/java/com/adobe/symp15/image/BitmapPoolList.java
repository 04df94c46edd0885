/*
 * Keeps the bitmaps of one pool bucket as a list used like a stack: returned bitmaps are erased
 * and pushed at the front, and requests pop from the front, so the most recently returned bitmap
 * is reused first. Every successful get or return refreshes a last-access time. drain and trim
 * recycle bitmaps and report the bytes they free.
 */
package com.adobe.symp15.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// This class is used by BitmapPool as a bitmap pool
public class BitmapPoolList
{
    //Last accessed time is used to pick the oldest bitmap pool entries when BitmapPool trims.
    private Time _lastAccessTime;
    private List<Bitmap> _bitmaps;

    public BitmapPoolList(){
        _lastAccessTime = new Time();
        _lastAccessTime.setToNow();

        _bitmaps = new ArrayList<Bitmap>();
    }

    //returns a previously allocated bitmap returns null if nothing is available
    public synchronized Bitmap getBitmap()
    {
        Bitmap bmp = null;
        if (_bitmaps.size() > 0)
        {
            // Index 0 holds the bitmap most recently added by returnBitmap.
            bmp = _bitmaps.remove(0);
        }

        // Only a hit refreshes the time, so a request on an empty list leaves its age unchanged.
        if (bmp != null){
            _lastAccessTime.setToNow();
        }

        return bmp;
    }

    public synchronized boolean returnBitmap(Bitmap bmp)
    {
        boolean result = false;

        // A null bitmap is ignored and yields false, while an immutable one throws.
        if (bmp != null )
        {
            if (bmp.isMutable())
            {
                //Clear the bitmap when it is returned to pool.
                bmp.eraseColor(0);
                _bitmaps.add(0, bmp);
                _lastAccessTime.setToNow();
                result = true;
            }
            else
            {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }
        }
        return result;
    }

    public Time getLastAccessTime()
    {
        return _lastAccessTime;
    }

    public synchronized int drain()
    {
        int byteDrained = 0;

        Iterator<Bitmap> bitmapsIterator = _bitmaps.iterator();
        while (bitmapsIterator.hasNext())
        {
            Bitmap bitmap = bitmapsIterator.next();
            byteDrained += bitmap.getByteCount();

            bitmap.recycle();
            bitmapsIterator.remove();
        }

        _bitmaps.clear();
        return byteDrained;
    }

    public synchronized int trim(int byteToFree)
    {
        int byteFreedUp = 0;

        Iterator<Bitmap> bitmapsIterator = _bitmaps.iterator();
        while (bitmapsIterator.hasNext())
        {
            Bitmap bitmap = bitmapsIterator.next();
            byteFreedUp += bitmap.getByteCount();

            bitmap.recycle();
            bitmapsIterator.remove();

            // The check comes after recycling, so at least one bitmap is freed if any exist, even
            // when byteToFree is zero or less, and the total can overshoot: asking for 100 bytes
            // with two 80-byte bitmaps frees 160.
            if (byteFreedUp >= byteToFree)
                break;
        }
        return byteFreedUp;
    }

    public synchronized int getByteCount()
    {
        int retainedCount = 0;
        for(Bitmap bitmap : _bitmaps)
        {
            retainedCount += bitmap.getByteCount();
        }
        return retainedCount;
    }

    public synchronized boolean isEmpty()
    {
        return _bitmaps.isEmpty();
    }
}
