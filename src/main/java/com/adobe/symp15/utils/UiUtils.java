/*
 * Static helpers for Android views: converting dp and sp to pixels, invalidating across API
 * levels, setting visibility from any thread, hit-testing in screen coordinates, and clipping a
 * child viewport to its parent's bounds.
 */
package com.adobe.symp15.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils
{
    public static int dpToPx(DisplayMetrics metrics, float dp)
    {
        // Uses the horizontal physical density, not metrics.density. With xdpi 320, 10 dp becomes
        // 320 / 160 * 10 = 20 px; xdpi is a float, so the division is not truncated.
        return Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static int spToPx(DisplayMetrics metrics, float sp)
    {
        // scaledDensity includes the user's font scale; for example, 14 sp at 2.0 gives 28 px.
        return Math.round(sp * metrics.scaledDensity);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(final View view)
    {
        // postInvalidateOnAnimation exists from API 16 and waits for the next animation frame;
        // older versions fall back to postInvalidate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }

    public static void postVisibility(final View view, final int visibility)
    {
        // On the main thread the change applies at once. From any other thread it is queued to the
        // view's UI thread and applies later.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            view.setVisibility(visibility);
        }
        else
        {
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    public static boolean childViewHitTest(View childView, float screenX, float screenY)
    {
        Rect childFrame = new Rect();

        int[] location = new int[2];
        // Builds the child's frame in screen coordinates, so screenX and screenY must be screen
        // coordinates too.
        childView.getLocationOnScreen(location);
        int childLeft = location[0];
        int childRight = childLeft + childView.getWidth();
        int childTop = location[1];
        int childBottom = childTop + childView.getHeight();
        childFrame.set(childLeft, childTop, childRight, childBottom);

        // The float point is truncated to int, and Rect.contains includes the left and top edges
        // but excludes the right and bottom.
        return childFrame.contains((int) screenX, (int) screenY);
    }

    public static void setChildViewportRectRelativeToParentViewportRect(Rect parentViewRect, Rect parentViewportRect, Rect childViewportRect)
    {
        // Only a null child viewport throws. A null parent viewport just yields an empty
        // rectangle.
        if(childViewportRect == null)
            throw new IllegalArgumentException("Child Viewport should not be null");

        if(parentViewportRect == null)
        {
            childViewportRect.set(0, 0, 0, 0);
        }
        else if(childViewportRect.setIntersect(parentViewportRect, parentViewRect))
        {
            childViewportRect.offset(-parentViewRect.left, -parentViewRect.top);
        }
        else
        {
            // No overlap also yields an empty rectangle.
            childViewportRect.set(0, 0, 0, 0);
        }
    }
}
