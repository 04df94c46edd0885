/*
 * Contract the native document view uses to reach its Java page view: it reports a finished load,
 * redraw requests, page, zoom and view-mode changes and error codes, and asks for page counts, the
 * current page, viewport size and the current managers.
 */
package com.adobe.reader;

/**
 * Callbacks of the native document view; the native side calls them on the worker thread.
 */
public interface ARDocViewHandler
{
	void requestCanvasRedraw(int pageNum, double normalizedZoom, int left, int top, int right, int bottom, int paintState);

	void standardDocLoaded(ARDocLoaderManager loadInst, ARDocViewManager viewInst, ARLastViewedPosition lastViewedPos);

	void pageNumChanged(int pageNum);

	int getNumPages();

	int getCurrentPageNumber();

	int getViewportHeight();

	int getViewportWidth();

	void zoomAndScrollChanged(double normalizedZoom, int scrollcmd, int direction, int repeat, int yPixelDelta, boolean force);

	void viewModeChanged(int viewMode);

	ARDocViewManager getDocViewManager();

	ARDocLoaderManager getDocLoaderManager();

	PARCanvas getPARCanvas();

	void ReportError(int nError);
}
