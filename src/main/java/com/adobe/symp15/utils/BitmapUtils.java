package com.adobe.symp15.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap utility methods
 */
@Singleton
public class BitmapUtils {
    /**
     * Constructor
     */
    @Inject
    public BitmapUtils() {
    }

    /**
     * Creates a BitmapFactory.Options object for BitmapFactory.decodeFile or BitmapFactory.decodeResource, to be used to
     * recycle Bitmaps.
     *
     * @param inBitmap     Bitmap to be recycled
     * @param inSampleSize size of sample
     * @return Options object to pass to BitmapFactory.decodeFile or BitmapFactory.decodeResource
     */
    public BitmapFactory.Options createOptionsToRecycle(final Bitmap inBitmap, final int inSampleSize) {
        // inBitmap is only reused when the decoded image fits in it, and inMutable is set because
        // a reused bitmap has to be mutable.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = inBitmap;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return options;
    }

    /**
     * Get an estimated size of a bitmap in bytes.
     *
     * @param width  width of bitmap
     * @param height height of bitmap
     * @return The estimated size
     */
    public int getEstimatedBitmapSizeInBytes(final int width, final int height) {
        // Assumes 4 bytes per pixel, e.g. 100 x 50 gives 20000 bytes.
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Get an estimated size of a bitmap in bytes.
     *
     * @param width  width of bitmap
     * @param height height of bitmap
     * @param config config of bitmap
     * @return The estimated size
     */
    public int getEstimatedBitmapSizeInBytes(final int width, final int height, final Bitmap.Config config) {
        final int aBytesPerPixel = getBytesPerPixel(config);
        // The int product can overflow for very large sizes, e.g. 40000 x 40000 x 4 is past
        // Integer.MAX_VALUE.
        return width * height * aBytesPerPixel;
    }

    /**
     * Get how many bytes per pixel a bitmap has.
     *
     * @param aConfig bitmap configuration
     * @return bytes per pixel
     */
    public int getBytesPerPixel(final Bitmap.Config aConfig) {
        // The default of 4 covers ARGB_8888, and ARGB_4444 from API 19 on.
        int aBytesPerPixel = 4;
        switch (aConfig) {
            case ALPHA_8:
                aBytesPerPixel = 1;
                break;
            case RGB_565:
                aBytesPerPixel = 2;
                break;
            case ARGB_4444:
                // Below API 19 ARGB_4444 counts as 2 bytes per pixel; from API 19 on it keeps the
                // default of 4.
                if (android.os.Build.VERSION.SDK_INT < 19) {
                    aBytesPerPixel = 2;
                }
                break;
            case ARGB_8888:
                break;
            default:
                // Any config not listed here, including ones added in later platform versions,
                // throws instead of guessing a size.
                throw new IllegalArgumentException("Unsupported config: " + aConfig);
        }
        return aBytesPerPixel;
    }

}
