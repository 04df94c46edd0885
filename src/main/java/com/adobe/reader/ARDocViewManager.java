package com.adobe.reader;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Java handle of the native view of one open document. The native loader makes it and hands it to
 * ARDocViewHandler.standardDocLoaded; every call goes to the native view on the worker thread.
 */
public class ARDocViewManager
{
	//
	//native functions
	//
	private native void gotoPage(long docViewManager, int pageNum);
	private native void cancelPaintCanvas(long docViewManager);
	private native void release(long docViewManager);
	private native int getNumPages(long docViewManager);
	private native void setInitialView(long docViewManager, ARLastViewedPosition lastViewedPos);
	private native void getPageGeometry(long docViewManager, int pageNum, Rect cropBox);
	private native void setCurrentZoomLevelAndScrollOffset(long docViewManager, double zoomLevel, int xOffset, int yOffset);
	private native void resetAllZoomLevels(long docViewManager, double[] zoomLevels);
	private native int getCurrentPageNumber(long docViewManager);
	private native int paintCanvas(long docViewManager, Canvas canvas, int pageNum, double normalizedZoom, Rect srcRect, Rect destRect, boolean isOverlay);
	private native void setWindowSize(long docViewManager, int width, int height);

	/**
	 * Native view pointer, 0 after release. The wrappers pass it unchecked, so no call belongs
	 * after release.
	 */
	private long mNativeDocViewManager;

	ARDocViewManager(long nativeDocViewManager)
	{
		mNativeDocViewManager = nativeDocViewManager;
	}

	/**
	 * Returns 0 once released.
	 */
	public long getNativeDocViewManager()
	{
		return mNativeDocViewManager;
	}

	public void gotoPage(int pageNum)
	{
		gotoPage(mNativeDocViewManager, pageNum);
	}

	public void cancelPaintCanvas()
	{
		cancelPaintCanvas(mNativeDocViewManager);
	}

	/**
	 * Frees the native view; the handle is zero afterwards.
	 */
	public void release()
	{
		release(mNativeDocViewManager);
		mNativeDocViewManager = 0;
	}

	public int getNumPages()
	{
		return getNumPages(mNativeDocViewManager);
	}

	public void setInitialView(ARLastViewedPosition lastViewedPos)
	{
		setInitialView(mNativeDocViewManager, lastViewedPos);
	}

	/**
	 * @return the page's crop box at zoom 1, empty when the page has none
	 */
	public Rect getPageGeometry(int pageNum)
	{
		// A new Rect on every call, filled in place by the native view, so the caller may keep or
		// change it.
		Rect cropBox = new Rect();
		getPageGeometry(mNativeDocViewManager, pageNum, cropBox);
		return cropBox;
	}

	public void setCurrentZoomLevelAndScrollOffset(double zoomLevel, int xOffset, int yOffset)
	{
		setCurrentZoomLevelAndScrollOffset(mNativeDocViewManager, zoomLevel, xOffset, yOffset);
	}

	/**
	 * Recomputes the zoom limits for the current window size and fills zoomLevels with
	 * [min, default, max].
	 */
	public void resetAllZoomLevels(double[] zoomLevels)
	{
		// zoomLevels needs room for three entries. The limits follow the window size, so call
		// setWindowSize first when the size changes.
		resetAllZoomLevels(mNativeDocViewManager, zoomLevels);
	}

	public int getCurrentPageNumber()
	{
		return getCurrentPageNumber(mNativeDocViewManager);
	}

	/**
	 * Draws the cached tiles of srcRect into destRect of the canvas.
	 * @return 2 when every tile was there; otherwise the native view renders the rest and calls
	 *         ARDocViewHandler.requestCanvasRedraw with paint state 2 once it is done
	 */
	public int paintCanvas(Canvas canvas, int pageNum, double normalizedZoom, Rect srcRect, Rect destRect, boolean isOverlay)
	{
		return paintCanvas(mNativeDocViewManager, canvas, pageNum, normalizedZoom, srcRect, destRect, isOverlay);
	}

	public void setWindowSize(int width, int height)
	{
		setWindowSize(mNativeDocViewManager, width, height);
	}
}
