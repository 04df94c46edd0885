/*
 * Bridges the native PDF viewer to Android. The constructor stores the context and PdfLibrary in
 * static fields, starts a worker thread and waits until it is ready, reads the screen DPI,
 * prepares an emptied tile cache folder under the app cache directory, and then registers with
 * native code. Page and viewport queries go through the current TetraPdfDocument's PageView and
 * fall back to defaults when no document is open. The worker thread serves as the "UI thread" for
 * posting and thread checks. Because the state is static, every instance shares it and the latest
 * constructor's values apply.
 */
package com.adobe.reader;

import android.content.Context;
import android.util.Log;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.pdf.PdfLibrary;
import com.adobe.symp15.pdf.TetraPdfDocument;

import java.io.File;
import java.io.IOException;

public class ARViewer
{
	//
	//native functions
	//
	private native void didResume();
	private native void willPause();
	/**
	 * Takes the raw native pointer of the doc view manager; a true fullTrim is always passed.
	 */
	private native void lockAndTrimCache(long docViewManager, boolean fullTrim);
	private native void unregisterApp();
	private native void registerApp();	


	//
	// static constants
	//
	private static final String TILE_CACHE_FOLDER_NAME = "tile_cache";

	/**
	 * Width and height reported when no page view exists.
	 */
	public static final int VIEWPORT_SIZE_DEFAULT = 1;

	public static final boolean SHOW_LOGS_TILING = true;
	public static final boolean SHOW_THREADS_LOGS = false;
	public static final boolean SHOW_LOGS = true;
	
	//
	// static members
	//
	private static double _maxTileHeapLimit = 0;
	public static String mTileCachePath = null;
	private static PdfLibrary _pdfLibrary = null;
	private static Context _appContext = null;
	
	//Worker thread for this viewer
	private static WorkerThread _workerThread = null;
	
	//Dots Per Inch
	private static double _screenDPI = 0;


	//
	// constructor
	//
	public ARViewer(Context context, PdfLibrary pdfLibrary){
		// Overwrites the shared static fields, so a second viewer replaces the first one's
		// context, library and worker.
		_pdfLibrary = pdfLibrary;
		_appContext = context;	
		
		//Init the worker thread
		final Object lock = new Object();
		_workerThread = new WorkerThread(VIEWPORT_SIZE_DEFAULT, lock);
		_workerThread.start();
		synchronized (lock) {
			try {
				// Loops on isReady so a spurious wakeup cannot end the wait early; an interrupt
				// ends it and construction continues.
				while (!_workerThread.isReady()) {
					lock.wait();
				}
			} catch (InterruptedException e) {
			}
		}
		// DPI is read once here; setDPI can override it later.
		_screenDPI = ARUtils.getScreenDPI(_appContext);

		// The tile folder must exist before native registration.
		setTileCacheDirectory();
		registerApp();

	}
	
	/**
	 * Unregisters from native code before deleting cache files and stopping the worker; afterwards
	 * the posting methods have no thread to use.
	 */
	public void close(){
		unregisterApp();
		cleanup();
		_workerThread.stopThread();
		_workerThread = null;
	}


	public File getCacheDir ()	{
		File cacheDir = _appContext.getCacheDir();
		// Falls back to the fixed folder in ARConfig when the context gives no cache dir.
		if (cacheDir == null) {
			Log.d("getCacheDir", "returned null!");
			cacheDir = new File(ARConfig.DEFAULT_CACHE_DIR);
		}
		return cacheDir;
	}
	
	public int getTopBarHeight()
	{
		return 0;
	}

    public static double getMaxTileHeapLimit(){
		// Zero means not yet computed, so the heap limit is fetched once and then cached.
		if(_maxTileHeapLimit == 0)
		{
			_maxTileHeapLimit = ARApp.getMaxHeapLimit();
			double excludedMemory = 0;
			Log.d("MemoryLog ARViewer.getMaxTileHeapLimit", "maxTileHeapLimit = " + _maxTileHeapLimit
					+ "  excludedMemory = " + excludedMemory);
		}
		return _maxTileHeapLimit;
    }

	public void ShowErrorDlgUsingKey(String msgKey, int msgType, String strValue){
		DpsLog.e(DpsLogCategory.PDF, "ARViewer.ShowErrorDlgUsingKey %s %s", msgKey, strValue);
		PageView pageView = getPageView();
		if(pageView != null) {
			// Only the key "IDS_ERR_URL" maps to status 2; any other key maps to 1.
			pageView.ReportError(getPdfStatus(msgKey));
		}
	}

	public void ReportError(int errorCode){
		DpsLog.e(DpsLogCategory.PDF, "ARViewer.ReportError(%d)", errorCode);
		PageView pageView = getPageView();
		if(pageView != null) {
			// Error code 100 maps to status 7; any other code maps to 1.
			pageView.ReportError(getPdfStatus(errorCode));
		}
	}

    
	// Image cache functions
	
	/**
	 * @return the tile cache directory path, or null if it could not be created
	 */
	public String getTileCacheDirectory(){
			// Null when the tile folder could not be created or resolved.
			return mTileCachePath;
	}
	
	public void trimCache(ARDocViewManager docViewManager)
	{
		// Trims the native cache of the given manager.
		lockAndTrimCache(docViewManager.getNativeDocViewManager(), true);		
	}

	/* 
	 * Get application attachments directory
	 * @return: application attachments directory
	 */
    public String getAttachmentsDir(){
    	final String defaultDir = ARConfig.DEFAULT_CACHE_DIR;
    	String attachmentsDir = null;
      	try 
      	{
			// The canonical cache path, or the default folder on I/O failure, with the attachments
			// subfolder appended; the result ends in a separator.
			attachmentsDir = getCacheDir().getCanonicalPath() + File.separator;
		} 
      	catch (IOException e1) 
		{
			attachmentsDir = defaultDir;
		}
    	return attachmentsDir + ARConfig.ATTACHMENTS_DOWNLOAD_SUB_DIR + File.separator;
    }

	/**
	 * The viewer always treats the device as a tablet.
	 * @return boolean True
	 */
	public boolean isRunningOnTablet()
	{
		return true;
	}
	
	private void cleanup() {
		try {
			// Deletes only the top-level PDF files in the cache dir; I/O errors are ignored.
			ARUtils.deleteCacheFiles(getCacheDir().getCanonicalPath());
		}  catch (IOException e) {
		}
	}
	
	
    //
    // Private methods
    //

	private void setTileCacheDirectory() {

		File cacheDir = getCacheDir();
		File cFilePath = null;
		try {
			// On any exception the path keeps its earlier value, possibly null.
			String cacheCanonicalDir = cacheDir.getCanonicalPath();
			if (cacheCanonicalDir != null) {
				mTileCachePath = cacheCanonicalDir + File.separator
						+ TILE_CACHE_FOLDER_NAME;
			}
			cFilePath = new File(mTileCachePath);

			// If the folder is missing and mkdir fails, the path is cleared to null.
			if (!cFilePath.exists())
				if (!cFilePath.mkdir())
					mTileCachePath = null;

			//Clean up old cache
			ARUtils.deleteAllFilesInDirectory(cFilePath, false);

		} catch (Exception e) {
		}
	}
	
	protected boolean isCachedFile(String aFilePath) {
		boolean isFilePathInCacheDir = false;

		if (aFilePath != null) {
			try {
				File filePathToCheck = new File(aFilePath);
				if (filePathToCheck != null && filePathToCheck.exists()) {
					
					String canFilePathInDir = filePathToCheck
							.getCanonicalPath();

					if (canFilePathInDir != null) {
						// A plain string prefix test on canonical paths, so the file must exist
						// for its path to resolve.
						isFilePathInCacheDir = 	canFilePathInDir.startsWith(getCacheDir().getCanonicalPath());					
					}
				}
			} catch (Exception aEx) {

			}
		}
		return isFilePathInCacheDir;
	}



    public PageView getPageView() {
    	// The current document is cast to TetraPdfDocument to reach its page view.
    	TetraPdfDocument currentDoc = (TetraPdfDocument)_pdfLibrary.getCurrentPdf();

		if(currentDoc == null) {
			DpsLog.e(DpsLogCategory.PDF, "_pdfLibrary.getCurrentPdf returns NULL!");
			return null;
		}
    	return currentDoc.getPageView();
    }

    public int getScreenWidth()
    {
        PageView pageView = getPageView();
        if (pageView != null) {
        	// Returns VIEWPORT_SIZE_DEFAULT (1) when no document is open.
        	return pageView.getViewportWidth();
        }
        return VIEWPORT_SIZE_DEFAULT;
    }

    public int getScreenHeight()
    {
        PageView pageView = getPageView();
        if (pageView != null) {
        	return pageView.getViewportHeight();
        }
        return VIEWPORT_SIZE_DEFAULT;
	}

    /**
     * Overrides the screen DPI.
     * @param dpi
     */
	public void setDPI(double dpi){
		_screenDPI = dpi;
	}

    public double getDPI()
	{
		return _screenDPI;
	}
		
	public void postToWorkerThread(Runnable r) {
		// Runs the Runnable on the worker thread; false is passed for the second argument.
		_workerThread.postToWorkerThreadFromJava(r, false);
	}

	public void postToUIThread(long componentPtr, boolean isLifetimeOwner) {
		// Despite the name, the native component is posted to the worker thread, which acts as the
		// UI thread here.
		_workerThread.postToWorkerThreadFromNative(componentPtr,
				isLifetimeOwner);
	}

	public void postToUIThreadDelayed(long componentPtr, int delayMS) {
		_workerThread
				.postToWorkerThreadFromNativeDelayed(componentPtr, delayMS);
	}

	/**
	 * True only on the worker thread; false after close, when no worker exists.
	 */
	public boolean isUIThread() {
		if (null != _workerThread
				&& _workerThread.getId() == Thread.currentThread().getId()) {
			return true;
		}
		return false;
	}


	public long getUIThreadId() {
		if (null != _workerThread) {
			return _workerThread.getId();
		}
		// -1 means no worker thread is running.
		return -1;
	}
	
	private int getPdfStatus(String strStatus){
		if(strStatus.equalsIgnoreCase("IDS_ERR_URL")){
			return 2;
		}
		
		return 1;
	}
	
	private int getPdfStatus(int statuscode){
		if(statuscode == 100){
			return 7;
		}
		
		return 1;
	}

   
}
