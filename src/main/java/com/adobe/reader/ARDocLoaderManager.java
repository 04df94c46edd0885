package com.adobe.reader;

/**
 * Java handle of a native document load. The native side opens the file on the worker thread and
 * then calls handler.standardDocLoaded(this, viewManager, lastViewedPos), or reports the failure
 * through ARViewer.ReportError / ShowErrorDlgUsingKey.
 */
public class ARDocLoaderManager
{
	//
	//native functions
	//
	private native long openDocument(ARDocViewHandler handler, String filePath, ARLastViewedPosition lastViewedPos, boolean option);
	private native void markAsClosed(long docLoaderManager);
	private native void release(long docLoaderManager);

	/**
	 * Native pointer, 0 after release. Every native call gets it as it stands.
	 */
	private long mNativeDocLoaderManager;

	/**
	 * Starts the load. option goes to the native loader as given (PageView passes false); an
	 * error the native side throws here reaches the caller.
	 */
	public ARDocLoaderManager(ARDocViewHandler handler, String filePath, ARLastViewedPosition lastViewedPos, boolean option)
	{
		mNativeDocLoaderManager = openDocument(handler, filePath, lastViewedPos, option);
	}

	/**
	 * Tells a load still running that its document is closed, so it delivers nothing.
	 */
	public void markAsClosed()
	{
		markAsClosed(mNativeDocLoaderManager);
	}

	/**
	 * Frees the native loader and zeroes the handle, so later calls pass 0 to native code.
	 */
	public void release()
	{
		release(mNativeDocLoaderManager);
		mNativeDocLoaderManager = 0;
	}
}
