package com.adobe.reader;

import android.graphics.Bitmap;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bitmap-backed tile with a render state and a reference count; the bitmap goes back to the pool
 * when the count reaches zero.
 */
class PARTile {
	
	public static final double FACTOR_TILE_SIZE_APPROX = 2.00;
	public static final int KILO_VALUE = 1024;

	//the tile status for overlays
	public static final int kUninitialized = 1; // The tilestore has just been created
	public static final int kEmpty = 2;         // Memory has been allocated, but no rendering has occurred.
	public static final int kPartial = 3;       // Rendering is in progress 
	public static final int kDirty = 4;         
	public static final int kComplete = 5;      // Render Complete, can be used both as a backbuffer or presented as a tile
	public static final int kInvalid = 6;       // Used to represent overlay that should not be updated due to page size change
	
	//tile status for canvas
	public static final int kUnknown = 1;
	public static final int kRequired = 2;
	public static final int kNotRequired = 3;
	
	public Bitmap mBitmap = null;

	//Tile Width & Height
	private int mWidth = 0;
	private int mHeight = 0;

	 //Tile state for overlays	
	private AtomicInteger mState = new AtomicInteger(kUninitialized);
	//Overlay requirement may change after creation.
	private int mOverlayRequirement = kUnknown;

	//Bitmaps of thumbnail tiles are not returned to the pool on release.
	private boolean mIsThumbnail = false;

	//Ref count
	private final AtomicInteger mRefCount = new AtomicInteger(0);

	//Lock that allows only a single thread to read AND modify the bitmap at any given time.
	private final ReentrantLock mLock = new ReentrantLock();


	public PARTile(int tileSizeW, int tileSizeH, PARTileKey key) {		
		mWidth = tileSizeW;
		mHeight = tileSizeH;

		ARBitmapPool pool = ARApp.getBitmapPool();
		if (key.mMemoryInfo == 1) {
			// Only memory type 1 gets a Java bitmap; tile type 3 asks for alpha, so ARGB_8888.
			mBitmap = pool.obtainBitmap(mWidth, mHeight, key.mTileType == 3);														
		} 
		else {
			DpsLog.e(DpsLogCategory.PDF, "Unsupported Tile Type");
		}
		// Tiles whose memory is not a Java bitmap are treated as allocated.
		if (mBitmap != null || key.mMemoryInfo != 1)
		{
			mState.set(kEmpty);
		}
	}	

	public int[] getPixels() {
		//Reusing a single array of pixels for this callpath.
		int[] dstPixels = ARApp.getBitmapPool().getPixelBuffer(mWidth, mHeight);

		if (mBitmap != null) {
			mBitmap.getPixels(dstPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		}
		return dstPixels;
	}
	
	public void setPixels(int[] pixels) {
		if (null != mBitmap) {
			mBitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
		}
	}

	public void fill(int x, int y, int w, int h, int color)
	{
	}
	
	public void copyPixels(PARTile rhs) {
		setPixels(rhs.getPixels());
	}

	public int getState() {
		return mState.get();
	}

	public void setState(int state) {
		// Once kInvalid a tile never changes state again.
		if (mState.get() != kInvalid) {
			mState.set(state);
		}		
	}

	public int getOverlayRequirement() {
		return mOverlayRequirement;
	}

	public void setOverlayRequirement(int overlayReq) {
		mOverlayRequirement = overlayReq;
	}

	public void addRef()
	{
		mRefCount.incrementAndGet();
	}

  /**
   * Release the bitmap only when the ref count reach 0.
   */
	public void releaseRef()
	{
		// Only the move to zero frees the bitmap; an extra release drives the count negative and
		// does nothing.
		if (mRefCount.decrementAndGet() == 0)
		{
			if (mBitmap != null && !mIsThumbnail)
			{
				ARApp.getBitmapPool().releaseBitmap(mBitmap);
			}

			mBitmap = null;
		}
	}

	public void lock()
	{
		mLock.lock();
	}

	public void unlock()
	{
		// Unlocking from a thread that does not hold the lock is ignored rather than thrown.
		try
		{
			mLock.unlock();
		}
		catch (IllegalMonitorStateException e)
		{
			// Ignore unlocks from a thread that does not hold the lock
		}
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public static double calculateTileSize(int w, int h, boolean multiplyByTwo) {
		// Estimates 2 bytes per pixel, in KB: 256x256 gives 128 KB, or 256 KB when doubled. w*h is
		// multiplied in int, so it can overflow first.
		double dTileSizeInKB = (w * h * FACTOR_TILE_SIZE_APPROX) / KILO_VALUE;

		if (multiplyByTwo) {
			dTileSizeInKB = FACTOR_TILE_SIZE_APPROX * dTileSizeInKB;
		}
		return dTileSizeInKB;
	}

}
