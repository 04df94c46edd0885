package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * Reuses one Paint and two Rects between calls, so one instance must not be drawn from several
 * threads at once.
 */
class PARCanvas {

	private Paint mPaint = new Paint();
	private Rect mSrcRect = new Rect();
	private Rect mDestRect = new Rect();
	
	/**
	 * Draws the source area (sl, st, sr, sb) of the bitmap scaled and
	 * translated to fill the destination area (dl, dt, dr, db) of the canvas.
	 * A null bitmap fills the destination area with transparent color.
	 */
	void draw(Canvas canvas, Bitmap bm, int sl, int st, int sr,
			int sb, int dl, int dt, int dr, int db) {

		if (canvas == null) {
			return;
		}
		
		mSrcRect.set(sl, st, sr, sb);
		mDestRect.set(dl, dt, dr, db);

		// Empty or inverted rectangles draw nothing; a null bitmap with an empty rectangle does
		// not clear either.
		if (mSrcRect.isEmpty() || mDestRect.isEmpty())
		{
			return;
		} 
		
		if (bm != null)
		{
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d PARCanvas.draw bitmap srcRect(%d, %d, %d, %d) dstRect(%d, %d, %d, %d)",
					SystemClock.uptimeMillis(), hashCode(), sl, st, sr, sb, dl, dt, dr, db);
			// Bitmaps with alpha are drawn with no paint; opaque ones go through the shared paint.
			if (bm.hasAlpha())
			{
				canvas.drawBitmap(bm, mSrcRect, mDestRect, null);							
			}
			else
			{
				mPaint.setAlpha(255);
				canvas.drawBitmap(bm, mSrcRect, mDestRect, mPaint);
			}	
		} 
		else 
		{
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d PARCanvas.draw TRANSPARENT",
					SystemClock.uptimeMillis(), hashCode());
			// Color 0 is fully transparent; with the default paint mode this draws nothing over
			// the area rather than clearing it.
			mPaint.setColor(0);
			canvas.drawRect(mDestRect, mPaint);
		}
	}
	
	void drawRect(Canvas canvas, int dl, int dt, int dr, int db, int color) {
		mDestRect.set(dl, dt, dr, db);
		mPaint.setColor(color);
		canvas.drawRect(mDestRect, mPaint);
	}
}
