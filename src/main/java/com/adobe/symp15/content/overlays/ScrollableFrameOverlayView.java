/*
 * Shows a scrollable frame as a 2D scroll view whose child overlays are created, positioned and
 * moved through their lifecycles chunk by chunk, so that only content near the viewport exists at
 * any time. The scrollable area is cut into a grid of frame-sized chunks, and the model supplies,
 * for the current orientation, the overlays that touch each chunk. Scroll events and the frame's
 * own lifecycle callbacks update a focus chunk and a Window tier. loadVisibleContent and
 * loadDisplayedContent then add, re-tier or unload children by their chunk distance from that
 * focus. The instance also serves as the data store its children save state into, and that store
 * is cleared on unfocus.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.OnImmediateScreenChangeListener;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.ScrollableFrameOverlay;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements ITrackableOverlay, OnImmediateScreenChangeListener, IOverlayDataStore, IOverlayView, ScrollView2D.ScrollListener {
    private final Article _article;
    private final Context _context;
    private final ScrollableFrameOverlay _overlay;
    private final OverlayTracker _tracker;

    /**
     * Per-child state saved through IOverlayDataStore; storing null removes the entry, and the
     * whole map is cleared when this frame loses focus.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();
    /**
     * Children treated as on screen: each has received onImmediateScreenEnter and been driven to
     * IN_VIEW, and an entry is dropped whenever removeAndUnloadOverlay detaches that child.
     */
    private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<>();
    /**
     * Every child currently attached to the scroll view, keyed by its model overlay; not final
     * because loadDisplayedContent swaps in a newly built map on each pass.
     */
    private Map<Overlay, IOverlayView> _addedContent = new HashMap<>();

    /**
     * Scrollable rectangle for the chosen orientation; its left and top are the origin that child
     * layout margins and the reset scroll position are measured from.
     */
    private final Rect _scrollableBounds;
    /**
     * Chunk rows and columns: the scrollable size divided by the frame size, rounded up; render
     * bounds are clamped to 0 through count minus 1.
     */
    private final int _verticalChunkCount;
    private final int _horizontalChunkCount;
    /**
     * Indexed [column][row]; each cell lists the overlays that intersect that chunk, taken from
     * the model for the current orientation.
     */
    private final Overlay[][][] _overlayChunkGrid;

    private final Orientation _orientation;

    private final ScrollView2D _scrollView;
    /**
     * Focus column and row, from which tier distances are measured; they start at -1 so the forced
     * scroll in the constructor sees a change for any chunk index of 0 or more.
     */
    private int _horizontalFocusChunkIndex = -1;
    private int _verticalFocusChunkIndex = -1;
    /**
     * Edge chunks of the viewport as last seen; a change in any of them makes onScrollChanged
     * refresh the visible set.
     */
    private int _leftChunkIndex = -1;
    private int _rightChunkIndex = -1;
    private int _topChunkIndex = -1;
    private int _bottomChunkIndex = -1;
    /**
     * Tier for the whole frame; it stays OUTSIDE until a lifecycle callback calls setWindowSize.
     */
    private Window _window = Window.OUTSIDE;

    // Lifecycle management
    private enum Window {
        /**
         * Each constant gives how many chunk rings around the focus get each child state: in view,
         * near, far, outside. For IN_VIEW (1,1,1,0) the focus chunk is in view, ring 1 near and
         * ring 2 far; for NEAR the focus is near, ring 1 far and ring 2 outside. Every constant
         * sums to 3, so the display radius in loadDisplayedContent is 2 chunks for all of them.
         */
        IN_VIEW(1, 1, 1, 0),
        NEAR(0, 1, 1, 1),
        FAR(0, 0, 1, 2),
        OUTSIDE(0, 0, 0, 3);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }

    /**
     * Receives this frame's lifecycle calls; its overrides below switch the Window tier and pass
     * focus, unfocus and unload on to the children.
     */
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Filled by the application graph inject call at the top of the constructor; package-private
     * so the generated adapter can assign it.
     */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * Rejects null context, article, overlay or orientation, and any orientation other than
     * LANDSCAPE or PORTRAIT, choosing the bounds and chunk grid that match the orientation.
     */
    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay scrollableFrameOverlay, Orientation orientation, SignalFactory signalFactory) {
        if (context == null || article == null || scrollableFrameOverlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }
        // Must run first: _viewFactory, _overlayFactory and _folioViewUtils stay null until it
        // does, and the scroll view setup below uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _overlay = scrollableFrameOverlay;
        // Children that are ITrackableOverlay get this tracker as their parent in
        // createAndPlaceOverlay.
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;

        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        // Each transition override lets the base class update state first, then sets the Window
        // tier, which reloads visible and displayed children at once.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                setWindowSize(Window.IN_VIEW);
            }

            @Override
            public void onNear(final int halo, WindowLocation trigger) {
                // The state is read before super.onNear changes it, so a move out of IN_VIEW can
                // be told apart from a move inward from FAR; only the former re-reads the chunk
                // indexes.
                IContentLifecycle.LifecycleState initialState = getLifecycleState();

                super.onNear(halo, trigger);

                // When moving off being in view, re-read the chunk indexes from the scroll view
                if (initialState == LifecycleState.IN_VIEW) {
                    // reset chunk indexes
                    resetChunkIndexes();
                }

                setWindowSize(Window.NEAR);
            }

            @Override
            public void onFar(int halo, WindowLocation trigger) {
                super.onFar(halo, trigger);

                setWindowSize(Window.FAR);
            }

            @Override
            public void onOutside() {
                super.onOutside();

                setWindowSize(Window.OUTSIDE);
            }

            // Unloads every child; the keys are copied into an array first because
            // removeAndUnloadOverlay removes from _addedContent during the loop.
            @Override
            public void onExitFar() {
                super.onExitFar();
                for (Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
                    removeAndUnloadOverlay(overlay);
                }

                _inViewContent.clear();
            }

            @Override
            public void onFocus() {
                super.onFocus();

                // Visible children are loaded before focus is passed on, so they exist when they
                // receive onFocus; children created later are focused in createAndPlaceOverlay
                // instead.
                loadVisibleContent();

                for (IOverlayView view : _addedContent.values()) {
                    if (view != null) {
                        view.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Unfocus drops saved child data and moves the scroll back to the start of the
                // scrollable area, so the next visit starts from the origin.
                _overlayDataStore.clear();
                resetScrollPosition();

                for (IOverlayView view : _addedContent.values()) {
                    if (view != null) {
                        view.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // We have no asynchronous resources loading
                return ReadyState.FULL;
            }
        };

        // Setup the scroll view
        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        int overlayWidth = overlayBounds.width();
        int overlayHeight = overlayBounds.height();
        // Chunks have the frame's own size: a 2500-pixel-wide scrollable area in a 1000-pixel-wide
        // frame gives a ratio of 2.5, which Math.ceil below turns into 3 columns, the last one
        // partly filled.
        float scrollableWidthRatio = ((float) _scrollableBounds.width()) / overlayWidth;
        float scrollableHeightRatio = ((float) _scrollableBounds.height()) / overlayHeight;

        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayWidth, scrollableWidthRatio, overlayHeight, scrollableHeightRatio);

        _horizontalChunkCount = (int) Math.ceil(scrollableWidthRatio);
        _verticalChunkCount = (int) Math.ceil(scrollableHeightRatio);

        // Setup scroll indicators
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && (_verticalChunkCount > 1));
        // Indicators appear only when the overlay asks for them and that axis has more than one
        // chunk to scroll through.
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && (_horizontalChunkCount > 1));

        // Moves to the origin first, so the forced onScrollChanged below reads chunk indexes for
        // the starting position and loads the first content.
        resetScrollPosition();

        // Force a scroll change to load the content...
        onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
    }

    /**
     * Stops any running animation, then scrolls to the negated scrollable-bounds origin, which is
     * the start of the content.
     */
    private void resetScrollPosition() {
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    /**
     * Reads all six indexes directly from the scroll view, bypassing the hysteresis in
     * onScrollChanged, so the focus becomes the inner chunk again.
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        // Throws IllegalStateException when the inner focus column lies past the right edge
        // column, or the inner focus row lies past the bottom edge row.
        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
        }
        if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
        }
    }

    /**
     * Visible content loads before displayed content. Children still in _inViewContent are then
     * kept as they are, while a tier without in-view clears that map first, so those children are
     * re-tiered.
     */
    private void setWindowSize(Window window) {
        _window = window;

        loadVisibleContent();
        loadDisplayedContent();
    }

    /**
     * Moves the focus with hysteresis: a focus column or row stays put while it lies between the
     * viewport's edge chunks and moves to the nearest edge only when the viewport leaves it. For
     * example, with focus column 2 and a viewport now spanning columns 3 to 4, left 3 > 2 moves
     * the focus to 3, and the row is re-read from INNER_VERTICAL.
     */
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        // Update chunks
        boolean musicLoadDisplay = false;
        // musicLoadDisplay marks a focus move, which re-tiers children by distance;
        // mustLoadVisible marks a change in the viewport's edge chunks, which refreshes the
        // on-screen set.
        boolean mustLoadVisible = false;

        int shouldBeLeftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int shouldBeRightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        if (shouldBeLeftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = shouldBeLeftChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            musicLoadDisplay = true;
        } else if (shouldBeRightChunkIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = shouldBeRightChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            musicLoadDisplay = true;
        }

        int shouldBeTopChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int shouldBeBottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

        // The vertical check runs after the horizontal one and, when it fires, overwrites the
        // just-set horizontal focus with a fresh INNER_HORIZONTAL reading.
        if (shouldBeTopChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = shouldBeTopChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            musicLoadDisplay = true;
        } else if (shouldBeBottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = shouldBeBottomChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            musicLoadDisplay = true;
        }

        // If any 'current' chunk has changed then we need to fire a lifecycle update.
        if (shouldBeLeftChunkIndex != _leftChunkIndex
                || shouldBeRightChunkIndex != _rightChunkIndex
                || shouldBeTopChunkIndex != _topChunkIndex
                || shouldBeBottomChunkIndex != _bottomChunkIndex) {
            mustLoadVisible = true;
            _leftChunkIndex = shouldBeLeftChunkIndex;
            _rightChunkIndex = shouldBeRightChunkIndex;
            _topChunkIndex = shouldBeTopChunkIndex;
            _bottomChunkIndex = shouldBeBottomChunkIndex;
        }

        // Visible content is refreshed before displayed content, so newly on-screen children are
        // already in _inViewContent and are skipped during re-tiering.
        if (mustLoadVisible) {
            loadVisibleContent();
        }

        if (musicLoadDisplay) {
            loadDisplayedContent();
        }

        // A start of interaction is tracked only while a gesture is active and the position
        // actually moved, so scroll changes made without a gesture are not counted.
        if (_scrollView.isGestureActive() && (l != oldl || t != oldt)) {
            _tracker.trackStart(false);
        }
    }

    /* OnImmediateScreenChangeListener */

    @Override
    public void onImmediateScreenEnter() {
        // Passes screen entry to each child in the current viewport chunks that listens for it;
        // getVisibleContent also creates and places any missing overlays for those chunks.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);
        List<Overlay> visibleContent = getVisibleContent();
        for (int i = 0; i < visibleContent.size(); i++) {
            Overlay overlay = visibleContent.get(i);
            IOverlayView content = _addedContent.get(overlay);
            if (content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /* Chunk Loading */

    private void loadVisibleContent() {
        // Without an in-view tier (NEAR, FAR or OUTSIDE) the on-screen set is emptied without exit
        // calls, and loadDisplayedContent then gives those children a lower tier.
        if (_window.inView < 1) {
            _inViewContent.clear();
        } else {
            List<Overlay> newVisibleContents = getVisibleContent();

            // Drop overlays that are no longer visible before adding the newly visible ones
            for (Overlay overlay : _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()])) {
                // The overlay has left the view
                if (!newVisibleContents.contains(overlay)) {
                    // A child leaving the viewport chunks gets onImmediateScreenExit, but its
                    // lifecycle state is left for loadDisplayedContent to change.
                    IOverlayView oldOverlayView = _inViewContent.get(overlay);
                    if (oldOverlayView instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener) oldOverlayView).onImmediateScreenExit();
                    }
                    _inViewContent.remove(overlay);
                }
            }

            // An overlay not yet recorded is a new entrant: it receives screen entry, is moved to
            // IN_VIEW unless it is already there, and is then recorded so later passes skip these
            // calls.
            for (int i = 0; i < newVisibleContents.size(); i++) {
                Overlay overlay = newVisibleContents.get(i);

                IOverlayView oldOverlayView = _inViewContent.get(overlay);
                if (oldOverlayView == null) {
                    // We have an overlay entrant to view
                    IOverlayView view = _addedContent.get(overlay);

                    if (view instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener) view).onImmediateScreenEnter();
                    }

                    if (view.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                        // We want to go directly to in view
                        view.getLifecycleDelegate().onInView();
                    }

                    _inViewContent.put(overlay, view);
                }
            }
        }
    }

    /**
     * Walks the rectangle of chunks between the viewport's edge indexes, creating missing overlays
     * as a side effect. Each added overlay is listed once even when it spans several chunks;
     * overlays whose view could not be created are left out.
     */
    private List<Overlay> getVisibleContent() {
        List<Overlay> content = new ArrayList<>();
        for (int i = _leftChunkIndex; i <= _rightChunkIndex; i++) {
            for (int j = _topChunkIndex; j <= _bottomChunkIndex; j++) {
                Overlay[] overlaysInChunk = _overlayChunkGrid[i][j];
                createAndPlaceOverlays(overlaysInChunk);

                for (Overlay overlay : overlaysInChunk) {
                    if (_addedContent.containsKey(overlay) && !content.contains(overlay)) {
                        content.add(overlay);
                    }
                }
            }
        }
        return content;
    }

    /**
     * Rebuilds the displayed set around the focus chunk: each overlay within displayRadius chunks
     * is created if needed and sent the call for its tier, and anything not reached is unloaded.
     */
    private void loadDisplayedContent() {
        // Load the right content by positioning plus the current scrollable domain
        Map<Overlay, IOverlayView> shouldBeDisplayed = new HashMap<>();

        // Cumulative distance limits. Under the IN_VIEW window they are 0, 1, 2 and 2. A tier of
        // width 0 yields a limit below the previous one, so no chunk falls in it, such as -1 for
        // in view under NEAR.
        int internalInViewDistance = _window.inView - 1;
        int internalNearDistance = _window.near + internalInViewDistance;
        int internalFarDistance = _window.far + internalNearDistance;
        int displayRadius = _window.outside + internalFarDistance;
        WindowLocation trigger = _lifecycleDelegate.getWindowLocation();

        // The square is clamped to the grid, so a focus at column 0 with radius 2 covers only
        // columns 0 to 2.
        int leftRenderBounds = Math.max(0, _horizontalFocusChunkIndex - displayRadius);
        int rightRenderBounds = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + displayRadius);
        int topRenderBounds = Math.max(0, _verticalFocusChunkIndex - displayRadius);
        int bottomRenderBounds = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + displayRadius);

        for (int i = leftRenderBounds; i <= rightRenderBounds; i++) {
            for (int j = topRenderBounds; j <= bottomRenderBounds; j++) {
                Overlay[] overlaysInChunk = _overlayChunkGrid[i][j];
                if (overlaysInChunk == null || overlaysInChunk.length == 0) {
                    continue;
                }

                createAndPlaceOverlays(overlaysInChunk);

                // Distance is the larger of the column and row offsets, so all eight chunks around
                // the focus are at distance 1.
                int renderDistance = Math.max(Math.abs(_horizontalFocusChunkIndex - i), Math.abs(_verticalFocusChunkIndex - j));

                // An overlay spanning several chunks is tiered once, by the first of its chunks
                // reached in column-then-row order, because later chunks find it already in
                // shouldBeDisplayed.
                for (Overlay overlay : overlaysInChunk) {
                    // We already have this in content
                    IOverlayView view = _addedContent.get(overlay);
                    if (view == null) {
                        // Skip overlays which could not be rendered (ie, rendered empty) for orientation
                        continue;
                    }
                    // Check if it is in view and maintain the processing of current overlays in view
                    if (_inViewContent.containsKey(overlay)) {
                        // Children already on screen are kept with no lifecycle call, leaving
                        // their state to loadVisibleContent.
                        shouldBeDisplayed.put(overlay, view);
                        continue;
                    }
                    // Check if we should be in view
                    if (renderDistance <= internalInViewDistance) {
                        if (!shouldBeDisplayed.containsKey(overlay)) {
                            shouldBeDisplayed.put(overlay, view);
                            // We want to go directly to in view
                            if (view.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                view.getLifecycleDelegate().onInView();
                            }
                        }
                    } else if (renderDistance <= internalNearDistance) {
                        if (!shouldBeDisplayed.containsKey(overlay)) {
                            shouldBeDisplayed.put(overlay, view);
                            // The halo is the ring index inside the near tier; with the current
                            // Window values each tier is one ring wide, so this works out to 0.
                            view.getLifecycleDelegate().onNear(renderDistance - _window.inView, trigger);
                        }
                    } else if (renderDistance <= internalFarDistance) {
                        if (!shouldBeDisplayed.containsKey(overlay)) {
                            shouldBeDisplayed.put(overlay, view);
                            // The far halo also subtracts the in-view and near widths: distance 2
                            // under the IN_VIEW window gives 2 - 1 - 1 = 0.
                            view.getLifecycleDelegate().onFar(renderDistance - _window.inView - _window.near, trigger);
                        }
                    } else if (renderDistance <= displayRadius) {
                        if (!shouldBeDisplayed.containsKey(overlay)) {
                            shouldBeDisplayed.put(overlay, view);
                            view.getLifecycleDelegate().onOutside();
                        }
                    }
                }
            }
        }

        // Remove content that is now outside
        for (Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
            // Any child not reached this pass is detached and sent onExitFar, using a key copy
            // because removeAndUnloadOverlay edits _addedContent; afterwards the map built here
            // replaces _addedContent.
            if (!shouldBeDisplayed.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }

        // Copy new content over
        _addedContent = shouldBeDisplayed;
    }

    /**
     * Walks the overlays from last to first and inserts each at the index of the one placed before
     * it, so child order matches array order. With 5 existing children and none of [A, B, C]
     * added, C goes to 5, then B and A are each inserted at 5, leaving A, B, C at 5, 6, 7. A -1
     * result keeps the previous index.
     */
    private void createAndPlaceOverlays(Overlay[] overlays) {
        int previousIndex = -1;
        for (int i = overlays.length - 1; i >= 0; i--) {
            int index = createAndPlaceOverlay(overlays[i], previousIndex);
            previousIndex = index != -1 ? index : previousIndex;
        }
    }

    /**
     * Returns the child index of the overlay's view, creating and inserting the view when it is
     * missing. Returns -1 when the factory yields no content or the overlay has no bounds in this
     * orientation. A previousIndex below -1 is rejected.
     */
    private int createAndPlaceOverlay(Overlay overlay, int previousIndex) {
        int index = -1;

        if (previousIndex < -1) {
            throw new IllegalArgumentException("Unsupported z level " + previousIndex);
        }

        if (_addedContent.containsKey(overlay)) {
            IOverlayView view = _addedContent.get(overlay);
            // An existing child reports its current position so that the next, earlier overlay can
            // be inserted in front of it.
            index = _scrollView.getContentView().indexOfChild(view.getView());
        } else {
            IOverlayView contentForOverlay = _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);
            if (contentForOverlay == null) {
                index = -1;
            } else {
                Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

                // Nothing is stored in this case, so the factory is asked again on a later pass.
                if (overlayBounds == null) {
                    // Occurs when trying to render scrollable frame content while rotating
                    // but not in the correct orientation
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
                } else {
                    View view = contentForOverlay.getView();

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
                    // Margins are relative to the scrollable origin: an overlay left of 300 with a
                    // scrollable left of -200 gives a left margin of 500.
                    layoutParams.leftMargin = overlayBounds.left - _scrollableBounds.left;
                    layoutParams.topMargin = overlayBounds.top - _scrollableBounds.top;

                    view.setLayoutParams(layoutParams);

                    // Propagate trackable up the overlay hierarchy
                    if (view instanceof ITrackableOverlay) {
                        ((ITrackableOverlay) view).getTracker().setParent(_tracker);
                    }

                    // With no neighbour placed yet, the child is appended after all current
                    // children.
                    if (previousIndex == -1) {
                        previousIndex = _scrollView.getContentView().getChildCount();
                    }

                    _scrollView.addView(view, previousIndex);

                    _addedContent.put(overlay, contentForOverlay);

                    // A child created while this frame has focus is focused at once, since onFocus
                    // only reaches children that exist at that moment.
                    if (_lifecycleDelegate.isFocused()) {
                        contentForOverlay.getLifecycleDelegate().onFocus();
                    }

                    index = previousIndex;
                }
            }
        }
        return index;
    }

    /**
     * Removes the child from both maps before detaching its view and sending onExitFar; overlays
     * not in _addedContent are ignored, so a repeated call does nothing.
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);
            IOverlayView content = _addedContent.remove(overlay);
            View view = content.getView();
            _scrollView.removeView(view);
            content.getLifecycleDelegate().onExitFar();
        }
    }


    /* IOverlayDataStore */

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Storing null is treated as deletion, so retrieveDataForOverlay then returns null.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    /* IOverlayView */

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Applies the layer type to every current child and returns true if at least one accepted it;
     * with no children it returns false.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean success = false;
        for (IOverlayView content : _addedContent.values()) {
            if (content.setLayerType(layerType)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Sums each current child's estimate for the tier it would have around the present focus under
     * the requested state; OUTSIDE and EXIT_FAR cost 0, and any other unlisted state throws.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        Window window;
        switch (state) {
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case FAR:
                window = Window.FAR;
                break;
            case OUTSIDE:
            case EXIT_FAR:
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }

        Map<Overlay, IOverlayView> inMemoryWindow = new HashMap<>();
        int memory = 0;

        int internalInViewDistance = window.inView - 1;
        int internalNearDistance = window.near + internalInViewDistance;
        int internalFarDistance = window.far + internalNearDistance;


        // The outside ring is not part of the radius here: under IN_VIEW the radius is 2, under
        // NEAR it is 1, and under FAR it is 0, so only the focus chunk counts.
        int displayRadius = internalFarDistance;

        int leftRenderBounds = Math.max(0, _horizontalFocusChunkIndex - displayRadius);
        int rightRenderBounds = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + displayRadius);
        int topRenderBounds = Math.max(0, _verticalFocusChunkIndex - displayRadius);
        int bottomRenderBounds = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + displayRadius);

        for (int i = leftRenderBounds; i <= rightRenderBounds; i++) {
            for (int j = topRenderBounds; j <= bottomRenderBounds; j++) {
                Overlay[] overlaysInChunk = _overlayChunkGrid[i][j];
                if (overlaysInChunk == null || overlaysInChunk.length == 0) {
                    continue;
                }

                int renderDistance = Math.max(Math.abs(_horizontalFocusChunkIndex - i), Math.abs(_verticalFocusChunkIndex - j));

                for (Overlay overlay : overlaysInChunk) {
                    // We already have this in content
                    IOverlayView view = _addedContent.get(overlay);
                    if (view == null) {
                        // Skip overlays which could not be rendered (ie, rendered empty) for orientation
                        continue;
                    }
                    // Check if we should be in view
                    if (renderDistance <= internalInViewDistance) {
                        // Each overlay is counted once, at the tier of the first of its chunks
                        // reached.
                        if (!inMemoryWindow.containsKey(overlay)) {
                            inMemoryWindow.put(overlay, view);
                            memory += view.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
                        }
                    } else if (renderDistance <= internalNearDistance) {
                        if (!inMemoryWindow.containsKey(overlay)) {
                            inMemoryWindow.put(overlay, view);
                            memory += view.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
                        }
                    } else if (renderDistance <= internalFarDistance) {
                        if (!inMemoryWindow.containsKey(overlay)) {
                            inMemoryWindow.put(overlay, view);
                            memory += view.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
                        }
                    }
                }
            }
        }

        return memory;
    }

    /* ITrackable */
    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
