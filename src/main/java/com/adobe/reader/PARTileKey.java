package com.adobe.reader;

/**
 * Identifies a tile in PARTileCache. Two keys are equal only when every field matches.
 */
class PARTileKey
{
	public final int mPageNum;
	public final int mRowStart;
	public final double mNormalizedZoom;
	public final int mRowCount;
	public final int mColumnStart;
	public final int mColCount;
	public final int mRotation;
	public final int mDrawKey;
	public final int mPixelFormat;

	// Memory kind 1 = a Java Bitmap from ARBitmapPool, the only kind made on this side.
	public final int mMemoryInfo;
	// The pixel format; 3 needs an alpha channel (as in PARTileCache.canFitTile).
	public final int mTileType;

	public PARTileKey(int pageNum, int rowStart, double normalizedZoom, int rowCount, int columnStart, int colCount, int rotation, int drawKey, int pixelFormat)
	{
		mPageNum = pageNum;
		mRowStart = rowStart;
		mNormalizedZoom = normalizedZoom;
		mRowCount = rowCount;
		mColumnStart = columnStart;
		mColCount = colCount;
		mRotation = rotation;
		mDrawKey = drawKey;
		mPixelFormat = pixelFormat;

		// Constant, and mTileType copies pixelFormat, so these two fields never tell apart keys
		// whose other fields match.
		mMemoryInfo = 1;
		mTileType = pixelFormat;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (!(o instanceof PARTileKey)) {
			return false;
		}
		PARTileKey k = (PARTileKey) o;
		// Double.compare matches hashCode's doubleToLongBits. NaN equals NaN and 0.0 differs from
		// -0.0, so equal keys always hash alike.
		return mPageNum == k.mPageNum && mRowStart == k.mRowStart
				&& Double.compare(mNormalizedZoom, k.mNormalizedZoom) == 0
				&& mRowCount == k.mRowCount && mColumnStart == k.mColumnStart && mColCount == k.mColCount
				&& mRotation == k.mRotation && mDrawKey == k.mDrawKey && mPixelFormat == k.mPixelFormat
				&& mMemoryInfo == k.mMemoryInfo && mTileType == k.mTileType;
	}

	@Override
	public int hashCode()
	{
		long zoomBits = Double.doubleToLongBits(mNormalizedZoom);
		int h = mPageNum;
		h = 31 * h + mRowStart;
		// Folds the 64 zoom bits into 32. Zoom 1.0 is 0x3FF0000000000000, which gives 0x3FF00000.
		h = 31 * h + (int) (zoomBits ^ (zoomBits >>> 32));
		h = 31 * h + mRowCount;
		h = 31 * h + mColumnStart;
		h = 31 * h + mColCount;
		h = 31 * h + mRotation;
		h = 31 * h + mDrawKey;
		h = 31 * h + mPixelFormat;
		h = 31 * h + mMemoryInfo;
		h = 31 * h + mTileType;
		return h;
	}
}
