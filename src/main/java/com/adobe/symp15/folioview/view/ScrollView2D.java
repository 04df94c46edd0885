package com.adobe.symp15.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.IScalableContent;
import com.adobe.symp15.folioview.gesture.HasOnDoubleTapListener;
import com.adobe.symp15.folioview.gesture.HasOnGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Scrolls and scales a content view in two dimensions. The content is a grid of chunks (e.g. one
 * page-sized chunk per article of a folio, per page of an article); scrolling may snap to the
 * chunks along one axis. Children are placed by the margins and sizes of unscaled
 * RelativeLayout params, and this view applies the scale to them; children that are
 * {@link IScalableContent} are also told the scale and the part of them that is visible.
 * <p>
 * Touches reach it from the central gesture listener: drags through canScroll / allowScroll /
 * doScroll, flings, taps, double taps (zoom) and pinches (zoom within the scaling limits).
 * <p>
 * Positions given to and reported by this view are unscaled content coordinates.
 */
public class ScrollView2D extends ViewGroup implements IScalableContent, HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Told on every scroll change, with unscaled content coordinates.
     */
    public interface ScrollListener {
        void onScrollChanged(View v, int l, int t, int oldl, int oldt);
    }

    /**
     * What a drag or fling does past the edge of the content: nothing, or move on with resistance
     * and spring back.
     */
    public enum OverscrollType {
        NONE,
        BOUNCE
    }

    /**
     * The axis along which the scroll comes to rest on a chunk boundary.
     */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /**
     * Which chunk getChunkIndex reports: the one at an edge of the viewport or at its middle.
     */
    public enum ViewportRegion {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    /**
     * A listener for the taps on this view; returning true from a tap callback keeps this view's
     * own handling (double-tap zoom) from running.
     */
    public static class ScrollView2DGestureListener extends OnGestureListener.SimpleOnGestureListener {
    }

    private static final int SNAP_DURATION_MS = 300;
    /**
     * How far a drag may move past an edge, as a part of the viewport.
     */
    private static final float OVERSCROLL_FRACTION = 0.25f;
    /**
     * How far a fling may move past an edge, as a part of the viewport.
     */
    private static final float OVERFLING_FRACTION = 0.125f;

    @Inject
    ScrollerFactory _scrollerFactory;

    private final ContentView _contentView;
    private final OverScroller _scroller;
    private final int _minimumFlingVelocity;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();

    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * Counts may be fractional. For example, 2.5 chunks means the content ends halfway into a
     * third chunk.
     */
    private float _chunksX = 1;
    private float _chunksY = 1;

    private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
    private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    /**
     * The scale the parent lays this view out with; relative scaling limits are multiples of it.
     */
    private float _baseScalingFactor = 1.0f;
    /**
     * The scale the content is shown at.
     */
    private float _scalingFactor = 1.0f;
    private float _minScale = 1.0f;
    private float _maxScale = 1.0f;
    private float _defaultScale = 1.0f;
    private boolean _scalingLimitsRelative = true;

    /**
     * The part of this view the parent shows, in this view's coordinates; null for all of it.
     */
    private Rect _parentViewport = null;
    /**
     * The viewport last sent to the children; lets updateChildViewports skip repeats.
     */
    private Rect _lastChildViewport = null;

    private ScrollView2DGestureListener _customGestureListener = null;
    private boolean _gestureActive = false;
    /**
     * Set when onFling takes the gesture, so onUp leaves the settling to the fling.
     */
    private boolean _flingStarted = false;
    /**
     * True while animation steps are posted. It lets finishAnimation report the end only once.
     */
    private boolean _animating = false;

    public ScrollView2D(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The factory is an injected field, so injection has to run before this line.
        _scroller = _scrollerFactory.createOverScroller(context);
        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

        _contentView = new ContentView(context);
        // Calls super because this class's addView sends children into the content view.
        super.addView(_contentView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Scroll bars show only where a user of this view turns them on; they are drawn by draw().
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // A ViewGroup skips drawing by default; without this the scroll bars would never be drawn.
        setWillNotDraw(false);
    }

    // ---------------------------------------------------------------- configuration

    public void addScrollListener(final ScrollListener listener) {
        _scrollListeners.add(listener);
    }

    public void setHorizontalOverscrollType(final OverscrollType overscrollType) {
        _horizontalOverscrollType = overscrollType;
    }

    public void setScalingEnabled(final boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(final boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(final boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setGestureListener(final ScrollView2DGestureListener listener) {
        _customGestureListener = listener;
    }

    /**
     * Sets the size of the content: chunksX by chunksY chunks of chunkWidth by chunkHeight
     * (unscaled), and the axis the scrolling snaps to the chunks on.
     */
    public void setDimensionsOfScrollableContent(final SnappingType snappingType, final int chunkWidth, final float chunksX, final int chunkHeight, final float chunksY) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunksX = chunksX;
        _chunkHeight = chunkHeight;
        _chunksY = chunksY;
        // Both this view and the content view measure from the chunk sizes.
        _contentView.requestLayout();
        requestLayout();
    }

    /**
     * Sets the scales the user may zoom between and the one setScaleToDefault goes to.
     *
     * @param relativeToBaseScale true if the values are multiples of the scale the parent lays
     *                            this view out with, false if they are absolute
     */
    public void setScalingLimits(final float minScale, final float maxScale, final float defaultScale, final boolean relativeToBaseScale) {
        _minScale = minScale;
        _maxScale = maxScale;
        _defaultScale = defaultScale;
        _scalingLimitsRelative = relativeToBaseScale;
        // Brings the current scale within the new limits, anchored at the top left.
        applyScale(clampScale(_scalingFactor), 0, 0);
    }

    public void setScaleToDefault() {
        applyScale(getDefaultScale(), 0, 0);
        // Also records the viewport as the last one sent, which applyScale does not.
        updateChildViewports(false);
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    /**
     * True from the down of a user gesture on this view until its scrolling has come to rest.
     */
    public boolean isGestureActive() {
        return _gestureActive;
    }

    // ---------------------------------------------------------------- children

    /**
     * Children go to the content view; a scalable child gets the current scale at once.
     */
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // The scale goes to the child before it is added, together with the viewport of the
        // visible content.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), _scalingFactor, getChildViewport(), true);
        }
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(final View view) {
        _contentView.removeView(view);
    }

    // ---------------------------------------------------------------- sizes and chunks

    private float getScaledChunkWidth() {
        return _chunkWidth * _scalingFactor;
    }

    private float getScaledChunkHeight() {
        return _chunkHeight * _scalingFactor;
    }

    private int getContentWidth() {
        // For example, chunks 1024 wide, 2.5 chunks, at scale 1.5, give 3840.
        return Math.round(_chunkWidth * _chunksX * _scalingFactor);
    }

    private int getContentHeight() {
        return Math.round(_chunkHeight * _chunksY * _scalingFactor);
    }

    /**
     * The width of the viewport; before the first layout the width the layout params ask for, or
     * one chunk.
     */
    private int getViewportWidth() {
        if (getWidth() > 0) {
            return getWidth();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.width > 0) {
            return params.width;
        }
        // Last fallback: one scaled chunk.
        return Math.round(getScaledChunkWidth());
    }

    private int getViewportHeight() {
        if (getHeight() > 0) {
            return getHeight();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.height > 0) {
            return params.height;
        }
        return Math.round(getScaledChunkHeight());
    }

    private int getMaxScrollX() {
        // Zero when the content fits, which also marks the axis as not scrollable.
        return Math.max(0, getContentWidth() - getViewportWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getContentHeight() - getViewportHeight());
    }

    /**
     * Returns the index of the chunk at the given region of the viewport, within the content.
     */
    public int getChunkIndex(final ViewportRegion region) {
        switch (region) {
            case LEFT:
                // The +1 and -1 keep an edge that lies on a boundary inside the chunk it shows.
                // With chunk width 1000, scrollX 1000 and viewport 1000, both LEFT and RIGHT give
                // 1.
                return chunkAt(getScrollX() + 1, getScaledChunkWidth(), _chunksX);
            case RIGHT:
                return chunkAt(getScrollX() + getViewportWidth() - 1, getScaledChunkWidth(), _chunksX);
            case INNER_HORIZONTAL:
                return chunkAt(getScrollX() + getViewportWidth() / 2f, getScaledChunkWidth(), _chunksX);
            case TOP:
                return chunkAt(getScrollY() + 1, getScaledChunkHeight(), _chunksY);
            case BOTTOM:
                return chunkAt(getScrollY() + getViewportHeight() - 1, getScaledChunkHeight(), _chunksY);
            case INNER_VERTICAL:
                return chunkAt(getScrollY() + getViewportHeight() / 2f, getScaledChunkHeight(), _chunksY);
            default:
                throw new IllegalArgumentException("Unknown region " + region);
        }
    }

    /**
     * The chunk holding the given scaled position; one pixel inside an edge counts for the chunk
     * it belongs to, so a viewport resting on a boundary covers only its own chunk.
     */
    private static int chunkAt(final float position, final float scaledChunkSize, final float chunkCount) {
        if (scaledChunkSize <= 0) {
            return 0;
        }
        // The epsilon keeps float noise from adding a chunk. 3.00001 counts as 3 chunks and 2.5
        // counts as 3, so the last index is 2.
        int lastChunk = Math.max(0, (int) Math.ceil(chunkCount - 0.0001f) - 1);
        int chunk = (int) Math.floor(position / scaledChunkSize);
        // Positions in an overscroll still map to the first or last chunk.
        return Math.max(0, Math.min(lastChunk, chunk));
    }

    private int getChunkCountX() {
        // At least one, even for a zero or negative count.
        return Math.max(1, (int) Math.ceil(_chunksX - 0.0001f));
    }

    private int getChunkCountY() {
        return Math.max(1, (int) Math.ceil(_chunksY - 0.0001f));
    }

    private boolean isSnappingHorizontally() {
        // Snapping is off while zoomed in, so the user can pan within a chunk.
        return _snappingType == SnappingType.HORIZONTAL_ONLY && !isZoomed();
    }

    private boolean isSnappingVertically() {
        return _snappingType == SnappingType.VERTICAL_ONLY && !isZoomed();
    }

    /**
     * While zoomed in past the default scale, the content pans freely.
     */
    private boolean isZoomed() {
        // The epsilon keeps float rounding at the default scale from counting as zoomed.
        return _scalingFactor > getDefaultScale() + 0.0001f;
    }

    // ---------------------------------------------------------------- scrolling

    /**
     * Scrolls to the given unscaled content position, scaled by the current scale and kept within
     * the content.
     */
    public void scrollToScaledPosition(final int x, final int y) {
        // For example, x 500 at scale 2 scrolls to 1000 if the content reaches that far; otherwise
        // it scrolls to the last position.
        scrollTo(clamp(Math.round(x * _scalingFactor), 0, getMaxScrollX()), clamp(Math.round(y * _scalingFactor), 0, getMaxScrollY()));
        updateChildViewports(false);
    }

    /**
     * Ends a running fling or snap at its final position.
     */
    public void finishAnimation() {
        // Removes the pending step first, so it cannot move the scroll after the jump.
        removeCallbacks(_animationStep);
        if (!_scroller.isFinished()) {
            // abortAnimation moves the scroller to its final position, so the jump below lands
            // there.
            _scroller.abortAnimation();
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
        }
        if (_animating) {
            _animating = false;
            onScrollFinished();
        }
    }

    /**
     * Moves a fling or snap on, one animation frame at a time.
     */
    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            if (!_animating) {
                return;
            }
            // False once the scroller is done. Posting on the animation timer gives one step per
            // frame.
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                ViewCompat.postOnAnimation(ScrollView2D.this, this);
            } else {
                _animating = false;
                onScrollFinished();
            }
        }
    };

    private void startAnimationSteps() {
        _animating = true;
        // Removed first, so a restarted animation keeps a single chain of steps.
        removeCallbacks(_animationStep);
        ViewCompat.postOnAnimation(this, _animationStep);
    }

    private void stopAnimation() {
        removeCallbacks(_animationStep);
        // Unlike abortAnimation, this leaves the scroll where it is.
        _scroller.forceFinished(true);
        _animating = false;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners get unscaled values. For example, scrollX 1500 at scale 1.5 is reported as
        // 1000.
        int unscaledL = Math.round(l / _scalingFactor);
        int unscaledT = Math.round(t / _scalingFactor);
        int unscaledOldL = Math.round(oldl / _scalingFactor);
        int unscaledOldT = Math.round(oldt / _scalingFactor);
        // Iterates over a copy, so a listener may add another while being told.
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, unscaledL, unscaledT, unscaledOldL, unscaledOldT);
        }
    }

    private void onScrollFinished() {
        // A gesture counts as active until the scroll rests, which keeps onLayout from clamping a
        // bounce midway.
        _gestureActive = false;
        updateChildViewports(false);
    }

    private void startAnimation(final int x, final int y) {
        int startX = getScrollX();
        int startY = getScrollY();
        // Already in place: the end is reported at once, without animation.
        if (x == startX && y == startY) {
            onScrollFinished();
            return;
        }
        _scroller.startScroll(startX, startY, x - startX, y - startY, SNAP_DURATION_MS);
        startAnimationSteps();
    }

    /**
     * Brings the scroll to rest: back within the content, and onto the nearest chunk boundary of
     * the snapping axis.
     */
    private void settle() {
        // Pulls an overscroll back within the content.
        int x = clamp(getScrollX(), 0, getMaxScrollX());
        int y = clamp(getScrollY(), 0, getMaxScrollY());
        if (isSnappingHorizontally()) {
            // Rounds to the nearest chunk. With chunk width 1000 and scrollX 1600, it settles on
            // chunk 2 at 2000.
            x = getSnapPositionX(Math.round(getScrollX() / getScaledChunkWidth()));
        }
        if (isSnappingVertically()) {
            y = getSnapPositionY(Math.round(getScrollY() / getScaledChunkHeight()));
        }
        startAnimation(x, y);
    }

    /**
     * The chunk a fling goes to from the given (fractional) chunk position: the next boundary in
     * the direction of the content's movement. A velocity below 0 moves the content towards
     * higher chunks.
     */
    private static int getFlingTargetChunk(final float chunkPosition, final float velocity) {
        // At 1.0, a negative velocity goes to 2 and a positive one to 0. At 1.4 they go to 2 and
        // 1. The 0.01 lets a position just off a boundary count as on it.
        return velocity < 0 ? (int) Math.floor(chunkPosition + 0.01f) + 1 : (int) Math.ceil(chunkPosition - 0.01f) - 1;
    }

    private int getSnapPositionX(final int chunk) {
        int index = clamp(chunk, 0, getChunkCountX() - 1);
        // The clamp keeps the last, partial chunk from scrolling past the end. With 2.5 chunks of
        // 1000 and a viewport of 1000, chunk 2 at 2000 becomes 1500.
        return clamp(Math.round(index * getScaledChunkWidth()), 0, getMaxScrollX());
    }

    private int getSnapPositionY(final int chunk) {
        int index = clamp(chunk, 0, getChunkCountY() - 1);
        return clamp(Math.round(index * getScaledChunkHeight()), 0, getMaxScrollY());
    }

    /**
     * Moves by the given scaled delta along one axis and returns how much of it was used. Within
     * the content all of it is used. Past an edge, NONE stops there; BOUNCE (on a scrollable
     * axis) uses the whole delta but moves only half of it, up to the overscroll distance.
     */
    private static int[] scrollAxis(final int position, final int delta, final int max, final OverscrollType overscrollType, final int overscrollDistance) {
        int target = position + delta;
        // Without overscroll, or with nothing to scroll on this axis, the move stops at the edge
        // and only the part used is returned.
        if (overscrollType == OverscrollType.NONE || max == 0) {
            int newPosition = clamp(target, 0, max);
            return new int[] { newPosition, newPosition - position };
        }

        int newPosition;
        if (delta > 0 && target > max) {
            // The part up to the edge moves fully and the rest moves at half. Position 900, max
            // 1000, delta 300: 100 inside plus 100 of the 200 beyond gives 1100, capped at max
            // plus the overscroll distance.
            int start = Math.max(position, Math.min(max, target));
            int inside = Math.max(0, start - position);
            newPosition = Math.min(start + (delta - inside) / 2, max + overscrollDistance);
        } else if (delta < 0 && target < 0) {
            // The same for the start edge, with negative values.
            int start = Math.min(position, Math.max(0, target));
            int inside = Math.min(0, start - position);
            newPosition = Math.max(start + (delta - inside) / 2, -overscrollDistance);
        } else {
            // Includes moving back out of an overscroll, which goes at full speed.
            newPosition = target;
        }
        // The whole delta counts as used, even where only half of it moved.
        return new int[] { newPosition, delta };
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ---------------------------------------------------------------- scaling

    private float getMinScale() {
        // For example, a minimum of 0.5 with base scale 2 is an absolute 1.0.
        return _scalingLimitsRelative ? _minScale * _baseScalingFactor : _minScale;
    }

    private float getMaxScale() {
        return _scalingLimitsRelative ? _maxScale * _baseScalingFactor : _maxScale;
    }

    private float getDefaultScale() {
        return _scalingLimitsRelative ? _defaultScale * _baseScalingFactor : _defaultScale;
    }

    private float clampScale(final float scale) {
        return Math.max(getMinScale(), Math.min(getMaxScale(), scale));
    }

    /**
     * The children render unzoomed content at the default scale.
     */
    private float getChildAnchorScale() {
        return getDefaultScale();
    }

    /**
     * Shows the content at the given scale, keeping the content point at the given position of the
     * viewport in place, and passes the scale to the scalable children.
     */
    private void applyScale(final float scale, final float focusX, final float focusY) {
        if (changeScale(scale, focusX, focusY)) {
            passScaleToChildren(false);
        }
    }

    /**
     * Changes the scale and the scroll position that goes with it, without telling the children;
     * returns whether the scale changed.
     */
    private boolean changeScale(final float scale, final float focusX, final float focusY) {
        // Zero or negative scales are ignored; the scroll math divides by the scale.
        if (scale <= 0 || scale == _scalingFactor) {
            return false;
        }
        float oldScale = _scalingFactor;
        // Set before the scroll math below, because the clamping reads the content size at the new
        // scale.
        _scalingFactor = scale;

        // Keeps the content point under the focus fixed. Scroll 100 with focus 200 from scale 1 to
        // 2: the point at 300 moves to 600, so the scroll becomes 400.
        int x = Math.round((getScrollX() + focusX) / oldScale * scale - focusX);
        int y = Math.round((getScrollY() + focusY) / oldScale * scale - focusY);

        _contentView.requestLayout();
        scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
        return true;
    }

    private void passScaleToChildren(final boolean force) {
        Rect childViewport = getChildViewport();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), _scalingFactor, new Rect(childViewport), force);
            }
        }
    }

    /**
     * From the parent: the scale it lays this view out with, which the scaling limits are relative
     * to, and the part of this view it shows.
     */
    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect viewportRect, final boolean force) {
        // The viewport is stored even when the scale has not changed.
        _parentViewport = (viewportRect == null) ? null : new Rect(viewportRect);
        if (!force && scalingFactor == _baseScalingFactor) {
            return;
        }
        // The zoom relative to the old base is kept. At 3 with base 1.5 (zoom 2), a new base of 2
        // gives 4, then clamped.
        float relativeScale = _scalingFactor / _baseScalingFactor;
        _baseScalingFactor = scalingFactor;

        // changeScale rather than applyScale, because the children are told just below with the
        // given force.
        changeScale(clampScale(_scalingLimitsRelative ? relativeScale * scalingFactor : _scalingFactor), 0, 0);
        passScaleToChildren(force);
        _contentView.requestLayout();
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean force) {
        _parentViewport = (viewportRect == null) ? null : new Rect(viewportRect);
        updateChildViewports(force);
    }

    /**
     * The visible part of the content, in content coordinates.
     */
    private Rect getChildViewport() {
        // Scroll positions are scaled, so this rect is in the content view's pixels.
        Rect viewport = new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(), getScrollY() + getViewportHeight());
        if (_parentViewport != null) {
            Rect parentViewport = new Rect(_parentViewport);
            // The parent's viewport is in this view's coordinates; shifting it by the scroll puts
            // it in content coordinates.
            parentViewport.offset(getScrollX(), getScrollY());
            if (!viewport.intersect(parentViewport)) {
                // Rect.intersect leaves the rect unchanged when there is no overlap, so it is
                // emptied here. Children get an empty rect, not null.
                viewport.setEmpty();
            }
        }
        return viewport;
    }

    private void updateChildViewports(final boolean force) {
        Rect childViewport = getChildViewport();
        // equals with null is false, so the first call always sends.
        if (!force && childViewport.equals(_lastChildViewport)) {
            return;
        }
        _lastChildViewport = childViewport;
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(new Rect(childViewport), force);
            }
        }
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // With no range to zoom over, the pinch is declined.
        if (!_scalingEnabled || getMinScale() >= getMaxScale()) {
            return false;
        }
        // Stops a fling or snap so it does not move the scroll during the pinch.
        stopAnimation();
        _gestureActive = true;
        return true;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        int[] location = new int[2];
        // The focus is taken as a screen position; subtracting this view's screen location makes
        // it relative to the viewport.
        getLocationOnScreen(location);
        applyScale(clampScale(_scalingFactor * detector.getScaleFactor()), detector.getFocusX() - location[0], detector.getFocusY() - location[1]);
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        // After the pinch, the scroll goes back within the content and onto a chunk when not
        // zoomed.
        settle();
    }

    // ---------------------------------------------------------------- gestures

    @Override
    public OnGestureListener getOnGestureListener() {
        // One object serves as both the gesture listener and the double-tap listener.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(final MotionEvent e) {
            // A touch stops a running fling where it is.
            stopAnimation();
            // Cleared for each gesture, so onUp can tell whether this one flung.
            _flingStarted = false;
            _gestureActive = true;
            if (_customGestureListener != null) {
                _customGestureListener.onDown(e);
            }
            return true;
        }

        @Override
        public boolean onUp(final MotionEvent e) {
            if (_customGestureListener != null) {
                _customGestureListener.onUp(e);
            }
            // A running fling or snap settles the view itself when it ends.
            if (!_flingStarted && !_animating) {
                settle();
            }
            return false;
        }

        @Override
        public void onCancel() {
            if (_customGestureListener != null) {
                _customGestureListener.onCancel();
            }
            // A gesture taken away may leave the view overscrolled or between chunks.
            settle();
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D delta) {
            // Null declines the drag, for example when the content fits on both axes.
            if (!_scrollingEnabled || (getMaxScrollX() == 0 && getMaxScrollY() == 0)) {
                return null;
            }
            return new OnGestureListener.ScrollDescriptor();
        }

        @Override
        public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D delta, final OnGestureListener.Vector2D fullDelta, final OnGestureListener.ScrollDescriptor descriptor) {
            int[] x = scrollAxis(getScrollX(), delta.x, getMaxScrollX(), _horizontalOverscrollType, Math.round(getViewportWidth() * OVERSCROLL_FRACTION));
            int[] y = scrollAxis(getScrollY(), delta.y, getMaxScrollY(), _verticalOverscrollType, Math.round(getViewportHeight() * OVERSCROLL_FRACTION));
            scrollTo(x[0], y[0]);
            // Returns the part of the delta each axis used.
            return new OnGestureListener.Vector2D(x[1], y[1]);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (!_scrollingEnabled) {
                return false;
            }
            // Only axes the content can move along take part.
            float vx = (getMaxScrollX() > 0 && Math.abs(velocityX) >= _minimumFlingVelocity) ? velocityX : 0;
            float vy = (getMaxScrollY() > 0 && Math.abs(velocityY) >= _minimumFlingVelocity) ? velocityY : 0;
            if (vx == 0 && vy == 0) {
                return false;
            }

            int x = getScrollX();
            int y = getScrollY();
            if (isSnappingHorizontally() || isSnappingVertically()) {
                // A fling moves to the next chunk in its direction along the snapping axis.
                int targetX = clamp(x, 0, getMaxScrollX());
                int targetY = clamp(y, 0, getMaxScrollY());
                if (isSnappingHorizontally()) {
                    if (vx == 0) {
                        return false;
                    }
                    targetX = getSnapPositionX(getFlingTargetChunk(x / getScaledChunkWidth(), vx));
                } else {
                    if (vy == 0) {
                        return false;
                    }
                    targetY = getSnapPositionY(getFlingTargetChunk(y / getScaledChunkHeight(), vy));
                }
                if (targetX == x && targetY == y) {
                    // At rest on the last chunk in that direction: the fling is for someone else.
                    return false;
                }
                _flingStarted = true;
                startAnimation(targetX, targetY);
                return true;
            }

            _flingStarted = true;
            // Velocities are negated: a finger moving right moves the scroll toward lower x. Only
            // BOUNCE axes get room to overfling.
            _scroller.fling(x, y, -Math.round(vx), -Math.round(vy), 0, getMaxScrollX(), 0, getMaxScrollY(),
                    _horizontalOverscrollType == OverscrollType.BOUNCE ? Math.round(getViewportWidth() * OVERFLING_FRACTION) : 0,
                    _verticalOverscrollType == OverscrollType.BOUNCE ? Math.round(getViewportHeight() * OVERFLING_FRACTION) : 0);
            startAnimationSteps();
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            // Without a custom listener, taps are not consumed.
            return _customGestureListener != null && _customGestureListener.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            return _customGestureListener != null && _customGestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // A custom listener that handles the double tap keeps the zoom from running.
            if (_customGestureListener != null && _customGestureListener.onDoubleTap(e)) {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled || getMinScale() >= getMaxScale()) {
                return false;
            }
            // Zooms in at the tapped point, or back to the default scale when zoomed in.
            int[] location = new int[2];
            getLocationOnScreen(location);
            float scale = isZoomed() ? getDefaultScale() : getMaxScale();
            // Ends any fling first, so the zoom starts from a resting position.
            finishAnimation();
            // Event coordinates are taken as screen positions, as in onScale.
            applyScale(scale, e.getX() - location[0], e.getY() - location[1]);
            // Settles the new position within the content, and onto a chunk when back at the
            // default scale.
            settle();
            return true;
        }
    };

    // ---------------------------------------------------------------- layout

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Asks for the full content size; the parent's spec decides the viewport, which may be
        // smaller.
        int width = resolveSize(getContentWidth(), widthMeasureSpec);
        int height = resolveSize(getContentHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The content view is always exactly the scaled content size, whatever this view gets.
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        _contentView.layout(0, 0, getContentWidth(), getContentHeight());

        // A new size or scale may leave the scroll outside the content.
        if (!_animating && !_gestureActive) {
            // Only at rest: during a gesture or animation an overscroll is intended.
            int x = clamp(getScrollX(), 0, getMaxScrollX());
            int y = clamp(getScrollY(), 0, getMaxScrollY());
            if (x != getScrollX() || y != getScrollY()) {
                scrollTo(x, y);
            }
        }
        // Children may lay out again when told their viewport, so they are told after this pass.
        removeCallbacks(_updateChildViewportsRunnable);
        // Removed first, so only one update is pending however many layouts run.
        post(_updateChildViewportsRunnable);
    }

    private final Runnable _updateChildViewportsRunnable = new Runnable() {
        @Override
        public void run() {
            updateChildViewports(false);
        }
    };

    @Override
    protected int computeHorizontalScrollRange() {
        // Scroll bars measure against the scaled content.
        return getContentWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getContentHeight();
    }

    /**
     * Holds the children and lays them out by their unscaled RelativeLayout params, scaled.
     */
    private class ContentView extends ViewGroup {
        ContentView(final Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // The specs are ignored; the size is always the scaled content.
            setMeasuredDimension(getContentWidth(), getContentHeight());
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect frame = getChildFrame(child);
                child.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    Rect frame = getChildFrame(child);
                    child.layout(frame.left, frame.top, frame.right, frame.bottom);
                }
            }
        }

        /**
         * A child with RelativeLayout params sits at its margins, sized by its params, both scaled;
         * any other child fills the content.
         */
        private Rect getChildFrame(final View child) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) params;
                // Width and height are read as pixel sizes, so the params must carry exact sizes.
                // For example, leftMargin 1024 and width 1024 at scale 0.5 give left 512 and right
                // 1024.
                return new Rect(Math.round(layout.leftMargin * _scalingFactor), Math.round(layout.topMargin * _scalingFactor),
                        Math.round((layout.leftMargin + layout.width) * _scalingFactor), Math.round((layout.topMargin + layout.height) * _scalingFactor));
            }
            return new Rect(0, 0, getContentWidth(), getContentHeight());
        }
    }
}
