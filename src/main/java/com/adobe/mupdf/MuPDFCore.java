/*
 * Wraps the native mupdf library, which is loaded when the class is first initialized. The
 * constructor opens the file natively and stores the format, and drawPage moves the native cursor
 * to a clamped page, records that page's size, then renders one patch into a bitmap. drawPage and
 * onDestroy are synchronized so rendering and teardown cannot overlap on one instance.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;

public class MuPDFCore {
	/**
	 * -1 marks the page count as not yet fetched from native code.
	 */
	private int        numPages = -1;
	private long       globals;
	private String     file_format;
	private float      pageWidth;
	private float      pageHeight;

	static {
		System.loadLibrary("mupdf");
	}

	private native long openFile(String filename);
	private native String fileFormatInternal();
	private native int countPagesInternal();
	private native void gotoPageInternal(int localActionPageNum);
	private native float getPageWidth();
	private native float getPageHeight();
	private native void drawPage2(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, int xStep);
	private native void destroying();


	public MuPDFCore(Context context, String filename) throws Exception
	{
		globals = openFile(filename);
		// A zero handle from native code means the file could not be opened.
		if (globals == 0) throw new FileNotFoundException();
		file_format = fileFormatInternal();
	}

	public int countPages() {
		if (numPages < 0)
			numPages = countPagesSynchronized();

		return numPages;
	}
	
	private synchronized int countPagesSynchronized() {
		return countPagesInternal();
	}

	/* Shim function */
	private void gotoPage(int page) {
		// With 10 cached pages, a request for 12 becomes 9 and -3 becomes 0.
		if (page > numPages-1) page = numPages-1;
		else if (page < 0) page = 0;
		gotoPageInternal(page);
		this.pageWidth = getPageWidth();
		this.pageHeight = getPageHeight();
	}
	
	public synchronized void onDestroy() {
		destroying();
		globals = 0;
	}

	public synchronized void drawPage(Bitmap bm,
			 int page,
			 int pageW, int pageH,
			 int patchX, int patchY,
			 int patchW, int patchH, boolean flag) {
		gotoPage(page);
		// The boolean reaches native code as an int step of 1 or 0.
		drawPage2(bm, pageW, pageH, patchX, patchY, patchW, patchH, flag ? 1 :0);
	}

}
