package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Told when an asynchronous page render ends. Status 0 hands over the bitmap and its crop box;
 * other statuses (1 error or wrong page, 2 open failure, 4 page out of range, 5 timeout,
 * 6 cancelled, 7 out of memory) come with a null bitmap.
 */
public interface IPdfDocumentAdviseSink
{
	/**
	 * Check status first: bitmap is null for every status except 0.
	 */
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
