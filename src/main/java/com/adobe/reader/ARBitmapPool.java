package com.adobe.reader;

import android.graphics.Bitmap;
import android.util.Log;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.image.BitmapPool;
import com.adobe.symp15.image.RefCountedBitmap;

import java.util.HashMap;

/**
 * Wraps BitmapPool and remembers which RefCountedBitmap backs each Bitmap it hands out, so
 * releaseBitmap can drop the right reference.
 */
public class ARBitmapPool {

	/**
	 * List of bitmap that has been retained by ARBitmapPool so that we can release them when requested
	 * After we release them, they can be used again by getBitmap() or reused by BitmapPool
	 */
	private HashMap<Bitmap, RefCountedBitmap> _retainedBitmapMap;

	private final BitmapPool _bitmapPool;

	/**
	 * Reusable array of pixel data
	 */
	private int[] mPixelBuffer;

	private static final int MAX_BITMAP_SIZE = 2048;

	/**
	 * 1 marks the size as not yet computed; clear() resets it so the next getter recomputes.
	 */
	private int mBitmapWidth = 1;
	private int mBitmapHeight = 1;

	public ARBitmapPool(final BitmapPool bitmapPool) {
		_retainedBitmapMap = new HashMap<Bitmap, RefCountedBitmap>();
		mPixelBuffer = null;
		_bitmapPool = bitmapPool;
	}

	public synchronized void clear() {
		DpsLog.v(DpsLogCategory.PDF, "ARBitmapPool.clear");

		mBitmapWidth = 1;
		mBitmapHeight = 1;
		mPixelBuffer = null;
	}

	/**
	 * Check whether a bitmap can be obtained from the pool.
	 * @param width The width of bitmap to obtain. However, the actual size may not be the same.
	 * @param height The width of bitmap to obtain.
	 * @param shouldAddToPool @deprecated Do not use, for backward capability
	 * @param keepAlphaChannel Same as CAPABILITY_KEEP_ALPHA_CHANNEL
	 * @return True if there is a bitmap of specified width and height to serve, false otherwise
	 */
	public boolean canObtainBitmap (int width, int height, boolean shouldAddToPool, boolean keepAlphaChannel)
	{
		// A true shouldAddToPool always returns false, whatever size is asked for.
		if (shouldAddToPool)
		{
			DpsLog.e(DpsLogCategory.PDF, "ARBitmapPool.canObtainBitmap shouldAddToPool parameter is deprecated!");
			return false;
		}
		// Alpha needs ARGB_8888 at 4 bytes per pixel; without alpha RGB_565 halves that to 2.
		Bitmap.Config bitmapConfig = keepAlphaChannel ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		boolean canObtainBitmap = _bitmapPool.canGetBitmap(new Dimension(width, height), bitmapConfig) ||
								  _bitmapPool.canCreateBitmap(width, height, bitmapConfig);
		if (!canObtainBitmap)
		{
			DpsLog.w(DpsLogCategory.PDF, "ARBitmapPool.canObtainBitmap returns false");
		}
		return canObtainBitmap;
	}

	/**
	 * Obtain a new bitmap.
	 * A retained map may or may not be recycled.
	 * @param width The width of bitmap to obtain
	 * @param height The width of bitmap to obtain.
	 * @param keepAlphaChannel Same as CAPABILITY_KEEP_ALPHA_CHANNEL
	 * @return Bitmap sized dimension with color channels as specified by CAPABILITY_KEEP_ALPHA_CHANNEL,
	 *         or null if no bitmap could be obtained.
	 *         Bitmap maybe backed by a pre-existing buffer.
	 */
	public synchronized Bitmap obtainBitmap(final int width, final int height, boolean keepAlphaChannel) {
		RefCountedBitmap refBitmap = null;
		try 
		{
			// Out of memory here leaves refBitmap null, so the caller gets null instead of an
			// error.
			refBitmap = _bitmapPool.getBitmap(new Dimension(width, height), keepAlphaChannel ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, true);
			if (refBitmap != null)
			{
				// Keyed by the Bitmap itself, so releaseBitmap must be given the same instance
				// this method returned.
				_retainedBitmapMap.put(refBitmap.getBitmap(), refBitmap);
			}
		}
		catch (OutOfMemoryError error)
		{
		}
		Bitmap resultBitmap = null;
		if (refBitmap != null)
		{
			resultBitmap = refBitmap.getBitmap();
		}
		return resultBitmap;
	}

	/**
	 * Release a bitmap.
	 * Allow bitmap to be discarded or reused.
	 * @param bitmap Reference to the bitmap to release.
	 */
	public synchronized void releaseBitmap(Bitmap bitmap) {
		DpsLog.v(DpsLogCategory.PDF, "ARBitmapPool.releaseBitmap");
		// Removing the entry first means a second release of the same bitmap takes the recycle
		// branch.
		RefCountedBitmap refBitmap = _retainedBitmapMap.remove(bitmap);
		if (refBitmap != null)
		{
			refBitmap.release();
		}
		else
		{
			DpsLog.w(DpsLogCategory.PDF, "ARBitmapPool.releaseBitmap failed to find refCountedBitmap");
			// A bitmap not obtained through this pool is recycled outright instead of returned.
			bitmap.recycle();
		}
	}

	public synchronized void onNewPDFDocument() {
		// Not implemented, do nothing
	}

	public synchronized void releaseResource(){
		clear();
	}

	/**
	 * Obtain a pixel data buffer from the pool.
	 * Note: After calling getPixelBuffer(), you need to operate on the buffer
	 * immediately. If delay is needed, the method to setPixels needs to be
	 * synchronized within the pixel pool.
	 */
	public int[] getPixelBuffer(int width, int height) {
		// The buffer only grows: a smaller request reuses the larger array, so length can exceed
		// width*height. Width*height in int can overflow for very large sizes.
		if (mPixelBuffer == null || mPixelBuffer.length < width * height) {
			try {
				mPixelBuffer = new int[width * height];
			} catch (OutOfMemoryError e) {
				Log.d("MemoryLog ARBitmapPool.getPixelBuffer",
						"out of memory error");
				// On out of memory the old buffer is dropped and null is returned; callers must
				// handle null.
				mPixelBuffer = null;
			}
		}
		return mPixelBuffer;
	}


	/**
	 * @return bitmap width maximum
	 */
	public int getBitmapWidth(int screenWidth, int screenHeight) {
		// Width and height are set together, so either getter fills both. The screen arguments are
		// not used for the size.
		if (mBitmapWidth == 1) {
			calculateBitmapSize(screenWidth, screenHeight);
		}
		return mBitmapWidth;
	}

	/**
	 * @return bitmap height maximum
	 */
	public int getBitmapHeight(int screenWidth, int screenHeight) {
		if (mBitmapHeight == 1) {
			calculateBitmapSize(screenWidth, screenHeight);
		}
		return mBitmapHeight;
	}

	private void calculateBitmapSize(int screenWidth, int screenHeight)
	{
		// TODO: Understand the behaviour for split screen, might be screen width and height without splitscreen
		Dimension screenDimension= ARApp.getDeviceScreenDimension();
		// Square size, the shorter screen side capped at 2048; for example a 1080x1920 screen
		// gives 1080.
		mBitmapWidth = mBitmapHeight = Math.min(Math.min(screenDimension.width, screenDimension.height), MAX_BITMAP_SIZE);
		DpsLog.d(DpsLogCategory.PDF, "ARBitmapPool.calculateBitmapSize=%d", mBitmapWidth);
	}
}
