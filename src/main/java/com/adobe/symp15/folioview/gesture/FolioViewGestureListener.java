package com.adobe.symp15.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central dispatcher of the folio view's gestures. The events it gets are in screen
 * coordinates. On each down it hit-tests the views under the pointer, starting at the root view
 * the FolioActivity sets, and hands every gesture to the listeners of those views, innermost first,
 * until one consumes it. Drags are shared out through the manual scrolling part of
 * {@link OnGestureListener} (canScroll, allowScroll, doScroll, onCancel), so an article scrolls
 * first and the folio takes what the article can't. A single tap nobody consumes runs the root's
 * tap action (the FolioActivity toggles its HUD).
 */
@Singleton
public class FolioViewGestureListener implements android.view.GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private View _rootView = null;
    private Runnable _unconsumedTapAction = null;

    /**
     * The listeners of the views under the pointer at the last down, innermost first.
     */
    private final List<OnGestureListener> _gestureListeners = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();

    /**
     * The listeners that took part in the current drag (canScroll gave a descriptor), innermost
     * first, and their descriptors at the same index.
     */
    private final List<OnGestureListener> _scrollers = new ArrayList<OnGestureListener>();
    private final List<OnGestureListener.ScrollDescriptor> _scrollDescriptors = new ArrayList<OnGestureListener.ScrollDescriptor>();
    /**
     * Set on the first movement or when a pinch starts; from then on canScroll is not asked again
     * in this gesture.
     */
    private boolean _scrollStarted = false;
    private float _scrollRemainderX = 0;
    private float _scrollRemainderY = 0;

    /**
     * Set by onSingleTapUp and read by onSingleTapConfirmed in the same gesture.
     */
    private boolean _tapConsumed = false;
    private boolean _scaling = false;
    /**
     * The first scale listener that accepted onScaleBegin; it alone gets the rest of the pinch.
     */
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

    @Inject
    public FolioViewGestureListener() {
    }

    /**
     * Sets the view whose subtree receives the gestures, and what an unconsumed single tap does.
     */
    public void setRootView(final View rootView, final Runnable unconsumedTapAction) {
        _rootView = rootView;
        _unconsumedTapAction = unconsumedTapAction;
        // Listeners found under the old root would otherwise keep receiving the current gesture.
        clearGesture();
    }

    /**
     * Drops the root view if it is still the given one; a newer root set by another activity
     * stays.
     */
    public void releaseRootView(final View rootView) {
        // Compared by identity.
        if (_rootView == rootView) {
            setRootView(null, null);
        }
    }

    private void clearGesture() {
        _gestureListeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
        _scrollers.clear();
        _scrollDescriptors.clear();
        _scrollStarted = false;
        _scrollRemainderX = 0;
        _scrollRemainderY = 0;
        _tapConsumed = false;
        _scaling = false;
        _scaleTarget = null;
    }

    /**
     * Collects the views hit at the given screen point, children before their parent and the
     * topmost sibling first. A view that is not visible hides its subtree, unless it acts visible.
     */
    private void collectTouchedViews(final View view, final float x, final float y, final List<View> touchedViews) {
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        // A view missed by the hit test hides its children as well.
        if (!visible || !UiUtils.childViewHitTest(view, x, y)) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // By default the last child is drawn on top, so walking backwards puts the topmost
            // sibling first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                collectTouchedViews(group.getChildAt(i), x, y, touchedViews);
            }
        }
        // Added after its children, which keeps the list innermost first.
        touchedViews.add(view);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Cleared before the root check, so a down without a root leaves no listeners from an
        // earlier gesture.
        clearGesture();
        if (_rootView == null) {
            return false;
        }

        List<View> touchedViews = new ArrayList<View>();
        collectTouchedViews(_rootView, e.getX(), e.getY(), touchedViews);
        for (View view : touchedViews) {
            if (view instanceof HasOnGestureListener) {
                OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                if (listener != null) {
                    _gestureListeners.add(listener);
                }
            }
            if (view instanceof HasOnDoubleTapListener) {
                GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (listener != null) {
                    _doubleTapListeners.add(listener);
                }
            }
            // Unlike the other two lists, the view itself is the scale listener.
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
                _scaleListeners.add((ScaleGestureDetector.OnScaleGestureListener) view);
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "onDown at [%f, %f]: %d views, %d gesture listeners", e.getX(), e.getY(), touchedViews.size(), _gestureListeners.size());

        // Every listener learns of the down, so each can get ready for the gesture (stop a fling,
        // show a pressed state).
        for (OnGestureListener listener : _gestureListeners) {
            listener.onDown(e);
        }
        // The down is reported handled even when no view under it has a listener.
        return true;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            // The first listener that consumes the tap stops it; the later ones never see it.
            if (listener.onSingleTapUp(e)) {
                _tapConsumed = true;
                break;
            }
        }
        return _tapConsumed;
    }

    /**
     * Reported for every pointer up; all listeners get it, so each one can settle.
     */
    public boolean onUp(final MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            // The non-short-circuit |= calls every listener even after one has handled the up.
            handled |= listener.onUp(e);
        }
        return handled;
    }

    /**
     * The drag was taken away (e.g. by the drawer): every listener is told and the gesture ends.
     */
    public void onCancel() {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onCancel();
        }
        clearGesture();
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Movement during a pinch is dropped, not saved in the remainders.
        if (_scaling) {
            return true;
        }

        // Whole pixels are passed on; the fractions are kept for the next event.
        _scrollRemainderX += distanceX;
        _scrollRemainderY += distanceY;
        // The cast truncates toward zero, so the remainders stay between -1 and 1. For example,
        // distances of 2.7 then 0.6 pass 2 then 1, keeping about 0.3; -1.5 passes -1 and keeps
        // -0.5.
        OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D((int) _scrollRemainderX, (int) _scrollRemainderY);
        _scrollRemainderX -= delta.x;
        _scrollRemainderY -= delta.y;

        // The first movement of a gesture asks every listener whether it takes part in the drag.
        if (!_scrollStarted) {
            _scrollStarted = true;
            for (OnGestureListener listener : _gestureListeners) {
                OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(delta));
                if (descriptor != null) {
                    _scrollers.add(listener);
                    _scrollDescriptors.add(descriptor);
                }
            }
        }

        // The first movement may truncate to (0, 0), yet canScroll is still asked once with it.
        // Later zero events only report whether any scroller takes part.
        if (_scrollers.isEmpty() || (delta.x == 0 && delta.y == 0)) {
            return !_scrollers.isEmpty();
        }

        // Any listener under the pointer may limit the movement.
        OnGestureListener.Vector2D allowed = new OnGestureListener.Vector2D(delta);
        for (OnGestureListener listener : _gestureListeners) {
            OnGestureListener.Vector2D limited = listener.allowScroll(new OnGestureListener.Vector2D(allowed));
            // A null from allowScroll blocks the whole movement, so every later listener is
            // offered (0, 0).
            allowed = (limited == null) ? new OnGestureListener.Vector2D(0, 0) : new OnGestureListener.Vector2D(limited);
        }

        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(allowed);

        // A scroller that already moved in this gesture takes back a reversed movement first,
        // outermost first: a folio dragged past an article's edge returns before the article
        // scrolls back.
        for (int i = _scrollers.size() - 1; i >= 0; i--) {
            OnGestureListener.ScrollDescriptor descriptor = _scrollDescriptors.get(i);
            OnGestureListener.Vector2D takeBack = new OnGestureListener.Vector2D(
                    takeBack(remaining.x, descriptor.consumed.x), takeBack(remaining.y, descriptor.consumed.y));
            if (takeBack.x != 0 || takeBack.y != 0) {
                scrollBy(i, takeBack, delta, remaining);
            }
        }

        // The rest goes to the scrollers innermost first, each taking what it can.
        for (int i = 0; i < _scrollers.size() && (remaining.x != 0 || remaining.y != 0); i++) {
            // Stops as soon as nothing is left, so outer scrollers only get what the inner ones
            // could not take.
            scrollBy(i, new OnGestureListener.Vector2D(remaining), delta, remaining);
        }
        return true;
    }

    /**
     * Returns the part of a reversed movement that undoes earlier consumption, never more than was
     * consumed. For example, remaining -5 with consumed 3 gives -3, remaining -2 with consumed 3
     * gives -2, and the same signs give 0.
     */
    private static int takeBack(final int remaining, final int consumed) {
        if ((remaining < 0 && consumed > 0) || (remaining > 0 && consumed < 0)) {
            return Integer.signum(remaining) * Math.min(Math.abs(remaining), Math.abs(consumed));
        }
        return 0;
    }

    /**
     * The descriptor's delta counts what was offered and consumed counts what doScroll reported
     * done. A null result consumes nothing. The remaining vector is reduced in place, so the
     * caller's loops see it shrink.
     */
    private void scrollBy(final int index, final OnGestureListener.Vector2D part, final OnGestureListener.Vector2D fullDelta, final OnGestureListener.Vector2D remaining) {
        OnGestureListener.ScrollDescriptor descriptor = _scrollDescriptors.get(index);
        descriptor.delta.offset(part.x, part.y);
        OnGestureListener.Vector2D done = _scrollers.get(index).doScroll(part, fullDelta, descriptor);
        if (done != null) {
            descriptor.consumed.offset(done.x, done.y);
            remaining.offset(-done.x, -done.y);
        }
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (_scaling) {
            return false;
        }

        // A fling belongs to the scrollers that moved along its main axis in this gesture,
        // outermost first: the inner ones stopped at their edge. Only when none moved do the
        // others get it.
        boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
        boolean moved = false;
        // Equal speeds on both axes count as horizontal.
        for (int i = _scrollers.size() - 1; i >= 0; i--) {
            OnGestureListener.ScrollDescriptor descriptor = _scrollDescriptors.get(i);
            if ((horizontal ? descriptor.consumed.x : descriptor.consumed.y) != 0) {
                OnGestureListener scroller = _scrollers.get(i);
                moved = true;
                if (scroller.onFling(e1, e2, velocityX, velocityY)) {
                    return true;
                }
            }
        }
        // A scroller moved on this axis but declined the fling, so the listeners that stayed still
        // don't get it either.
        if (moved) {
            return false;
        }

        for (OnGestureListener listener : _gestureListeners) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        // Set in onSingleTapUp, so a tap consumed there runs neither the double tap listeners nor
        // the root's tap action.
        if (_tapConsumed) {
            return true;
        }
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        if (_unconsumedTapAction != null) {
            _unconsumedTapAction.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // A pinch ends any drag of this gesture.
        if (!_scaling) {
            _scaling = true;
            // Marking the scroll as started keeps canScroll from being asked again. After the
            // pinch ends, this gesture drags nothing.
            _scrollStarted = true;
            for (OnGestureListener scroller : _scrollers) {
                // Only the scrollers are cancelled; other listeners just stop getting movement.
                scroller.onCancel();
            }
            _scrollers.clear();
            _scrollDescriptors.clear();
        }

        for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleListeners) {
            if (listener.onScaleBegin(detector)) {
                _scaleTarget = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        // Without a target, the pinch is reported unhandled.
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
        // Reset even when no listener took the pinch, so later movement flows again.
        _scaling = false;
    }
}
