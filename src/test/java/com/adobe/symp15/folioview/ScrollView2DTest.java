/*
 * Robolectric tests of ScrollView2D's gesture handling. The first test drives one view through its
 * OnGestureListener and its ScaleGestureDetector callbacks. The second nests one scroll view in
 * another and sends a drag through FolioViewGestureListener, which splits the drag between them.
 * createScrollView builds each view from 100x200 chunks in a row, and layout sizes the viewport to
 * exactly one chunk. finishAnimation is called after each release, so the asserted scroll
 * positions are the ones left after the animation.
 */
package com.adobe.symp15.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.folioview.gesture.FolioViewGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.utils.factories.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest
{
	@Test
	public void scrollingSnapsToAChunkAndZoomStaysWithinTheLimits()
	{
		Context context = MainApplication.getAppContext();
		ScrollView2D scrollView = createScrollView(context, 3);
		// A one-element array lets the anonymous listener record the last left offset it was
		// given; the -1 shows that no callback has come yet.
		final int[] lastLeft = { -1 };
		scrollView.addScrollListener(new ScrollView2D.ScrollListener()
		{
			@Override
			public void onScrollChanged(View v, int l, int t, int oldl, int oldt)
			{
				lastLeft[0] = l;
			}
		});

		// A drag of 60 px in 100 px chunks comes to rest on the next chunk.
		OnGestureListener listener = scrollView.getOnGestureListener();
		MotionEvent down = event(MotionEvent.ACTION_DOWN, 50);
		listener.onDown(down);
		// A null descriptor here would mean the view declined the 60 px move and would fail the
		// test.
		OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(60, 0));
		assertNotNull(descriptor);
		// The view has 300 - 100 = 200 px of room, so all 60 px are consumed and doScroll reports
		// 60.
		OnGestureListener.Vector2D done = listener.doScroll(new OnGestureListener.Vector2D(60, 0), new OnGestureListener.Vector2D(60, 0), descriptor);
		assertEquals(60, done.x);
		// At scrollX 60 the viewport spans 60 to 160, so its right edge already lies in chunk 1
		// (100 to 199) while its left edge is still in chunk 0.
		assertEquals(1, scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
		// The up event at x -10 is 60 px from the down at x 50, matching the distance scrolled.
		listener.onUp(event(MotionEvent.ACTION_UP, -10));
		scrollView.finishAnimation();
		// After the snap the viewport covers 100 to 200, exactly chunk 1, so both edges report
		// chunk 1.
		assertEquals(100, scrollView.getScrollX());
		assertEquals(1, scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
		assertEquals(1, scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
		// The listener saw the final offset, so the snap's scroll changes reach registered
		// listeners.
		assertEquals(100, lastLeft[0]);

		// A pinch zooms at most to the upper limit and at least to the lower one.
		scrollView.setScalingLimits(1, 2, 1, true);
		// onScaleBegin must return true to take the pinch; onScale then resizes the content about
		// the focus that pinch sets.
		assertTrue(scrollView.onScaleBegin(pinch(context, scrollView, 5)));
		scrollView.onScale(pinch(context, scrollView, 5));
		// Measured again so the content's width reflects the new scale before it is read.
		layout(scrollView);
		// The 300 px content times the upper limit 2 gives 600, not the 1500 that a 5x factor
		// alone would give.
		assertEquals(600, scrollView.getContentView().getMeasuredWidth());
		scrollView.onScale(pinch(context, scrollView, 0.1f));
		scrollView.onScaleEnd(pinch(context, scrollView, 1));
		layout(scrollView);
		// The 0.1 factor is held at the lower limit 1, so the width returns to 300.
		assertEquals(300, scrollView.getContentView().getMeasuredWidth());
	}

	@Test
	public void aDragPastTheInnerScrollViewsEdgeMovesTheOuterOneAndComesBackFirst()
	{
		Context context = MainApplication.getAppContext();
		ScrollView2D folio = createScrollView(context, 2);
		// Each view is 2 chunks, 200 px of content in a 100 px viewport, so each has 100 px of
		// scroll room.
		ScrollView2D article = createScrollView(context, 2);
		folio.addView(article, new RelativeLayout.LayoutParams(100, 200));
		// Laying out the folio also measures and places the article added inside it.
		layout(folio);

		FolioViewGestureListener centralListener = new FolioViewGestureListener();
		centralListener.setRootView(folio, null);
		MotionEvent down = event(MotionEvent.ACTION_DOWN, 50);
		centralListener.onDown(down);

		// The article takes what it can (to its last page), the folio the rest.
		centralListener.onScroll(down, event(MotionEvent.ACTION_MOVE, -120), 170, 0);
		assertEquals(100, article.getScrollX());
		assertEquals(70, folio.getScrollX());

		// Moving back, the folio returns before the article scrolls back.
		centralListener.onScroll(down, event(MotionEvent.ACTION_MOVE, -80), -40, 0);
		assertEquals(100, article.getScrollX());
		assertEquals(30, folio.getScrollX());

		centralListener.onUp(event(MotionEvent.ACTION_UP, -80));
		folio.finishAnimation();
		article.finishAnimation();
		// On release the folio, 30 px into its 100 px chunk, settles back to 0, while the article
		// keeps its 100.
		assertEquals(0, folio.getScrollX());
		assertEquals(100, article.getScrollX());
	}

	/**
	 * A scroll view of the given number of 100x200 chunks in a row, snapping horizontally, laid
	 * out at one chunk.
	 */
	private static ScrollView2D createScrollView(Context context, int chunks)
	{
		// The view comes from ViewFactory in the app's object graph, with whatever setup that
		// factory gives it.
		ScrollView2D scrollView = MainApplication.getApplication().getApplicationGraph().get(ViewFactory.class).createScrollView(context);
		scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
		// Here 100 and 200 are the chunk's width and height and chunks is the count in one row, so
		// 3 chunks give 300 px of content.
		scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 100, chunks, 200, 1);
		layout(scrollView);
		return scrollView;
	}

	private static void layout(ScrollView2D scrollView)
	{
		// EXACTLY specs fix the viewport at one chunk, 100x200, whatever the content's size.
		scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		scrollView.layout(0, 0, 100, 200);
	}

	private static MotionEvent event(int action, float x)
	{
		long now = SystemClock.uptimeMillis();
		// Only x varies; y stays at 100, the middle of the 200 px height, and the down and event
		// times are both now.
		return MotionEvent.obtain(now, now, action, x, 100, 0);
	}

	private static ScaleGestureDetector pinch(Context context, ScrollView2D scrollView, final float scaleFactor)
	{
		// The subclass pins the factor and puts the focus at the viewport's centre (50, 100), so
		// each scale callback sees exactly the factor the test chose.
		return new ScaleGestureDetector(context, scrollView)
		{
			@Override
			public float getScaleFactor()
			{
				return scaleFactor;
			}

			@Override
			public float getFocusX()
			{
				return 50;
			}

			@Override
			public float getFocusY()
			{
				return 100;
			}
		};
	}
}
