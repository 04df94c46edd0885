/*
 * Keeps an article's scroll view and its ScrollPosition in step, and loads and unloads the
 * article's page content as a memory manager moves the article through lifecycle passes. The
 * constructor calls initContent, which reads the tiles, works out the fill scales and the chunk
 * layout, and then scrolls to the stored position. User scrolls go out through onScrollChanged and
 * calculatePosition; positions set by other senders come back in through the signal handler on the
 * UI thread. For each pass, updateWindowSize records which tile holds each window location, and it
 * creates or removes content to match. onLifecycleUpdateStarting, addMemoryEstimate and
 * setContentLifecycle then work on those recorded locations, through the shared _placedContents,
 * _tileLocations and _tileStates.
 */
package com.adobe.symp15.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.AnalyticsFolioController;
import com.adobe.symp15.content.ContentFactory;
import com.adobe.symp15.content.HtmlAssetView;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.content.OnImmediateScreenChangeListener;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.overlays.IOverlayDataStore;
import com.adobe.symp15.content.overlays.IOverlayView;
import com.adobe.symp15.content.overlays.OverlayFactory;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.ScrollPosition;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Shows an article's content: its tiles and their overlays in an inner scroll view, one chunk per
 * page. The scroll view and the article's scroll position follow each other. The tiles that get a
 * window location in a lifecycle pass have their content created, estimated and moved through the
 * lifecycle; the content of tiles that leave the window is unloaded and removed. This controller is
 * the data store of the article's overlays.
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {

    /**
     * How far an article with enableZooming can be zoomed, as a multiple of its default scale.
     */
    private static final float MAX_ZOOM = 4.0f;

    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    /**
     * Told to recompute its lifecycle windows whenever the focus page changes, the content is
     * rebuilt, or a reset position arrives.
     */
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    AnalyticsFolioController _analyticsFolioController;

    /**
     * A content placed in the scroll view (a tile's content or an overlay), the tiles it shows on,
     * and the lifecycle state it was last moved to.
     */
    private static class PlacedContent {
        final IContent content;
        final boolean isOverlay;
        /**
         * An inclusive range of tile indexes. For a tile's own content both ends equal that tile's
         * index; for an overlay they come from _overlayTiles.
         */
        final int firstTile;
        final int lastTile;
        /**
         * What applyLifecycle last sent; both stay null until the first pass reaches this content.
         * They let a repeated identical state be skipped.
         */
        IContentLifecycle.LifecycleState state = null;
        WindowLocation location = null;

        PlacedContent(final IContent content, final boolean isOverlay, final int firstTile, final int lastTile) {
            this.content = content;
            this.isOverlay = isOverlay;
            this.firstTile = firstTile;
            this.lastTile = lastTile;
        }

        boolean isOnTile(final int tile) {
            return tile >= firstTile && tile <= lastTile;
        }
    }

    private final Article _article;
    private final Context _context;
    private final Dimension _scaleHtmlArticlesToFillDimension;
    private final ScrollView2D _scrollView;

    /**
     * Data stored here is not cleared when an overlay's view is removed. An overlay that leaves
     * the window and is created again can read back what it stored.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

    /**
     * Zero means this is the focus article; overlays get onFocus or onUnfocus only when this
     * crosses zero.
     */
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;
    /**
     * False after removeContentAndDisableController. Scroll events and incoming positions are then
     * ignored until enableController.
     */
    private boolean _enabled = true;

    /**
     * updateContent compares this list by identity to detect a new set of tiles.
     */
    private List<Tile> _tiles = Collections.emptyList();
    private Orientation _orientation;
    private boolean _isHorizontal;
    private boolean _isHtml;
    private Dimension _articleDimensions;
    /**
     * Scales tile and overlay bounds to the HTML fill dimension; 1 otherwise.
     */
    private float _fillScaleX = 1;
    private float _fillScaleY = 1;

    /**
     * The first and last tile each overlay shows on.
     */
    private final Map<Overlay, int[]> _overlayTiles = new LinkedHashMap<Overlay, int[]>();
    /**
     * Keyed by the tile or the overlay it shows.
     */
    private final Map<Object, PlacedContent> _placedContents = new LinkedHashMap<Object, PlacedContent>();
    /**
     * The number of tile views in the scroll view. Each new tile view is inserted at this index
     * and overlays are appended, so tiles always stay below overlays. Example: with two tile views
     * and one overlay, a third tile view goes to index 2, in front of the overlay.
     */
    private int _tileViewCount = 0;

    /**
     * Per tile: the window location of the current lifecycle pass (null outside the window) and
     * the state it was set to in this pass.
     */
    private WindowLocation[] _tileLocations = new WindowLocation[0];
    /**
     * Indexed like _tiles and cleared at the start of each pass. A tile whose entry is null has
     * not been given a state in this pass.
     */
    private IContentLifecycle.LifecycleState[] _tileStates = new IContentLifecycle.LifecycleState[0];
    /**
     * Contents already reported to the memory manager in this pass, so content spanning several
     * tiles is counted only once.
     */
    private final Set<IContent> _estimatedContents = new HashSet<IContent>();

    /**
     * Positions set by others (navigation, back stack) move the scroll view; the change may come on
     * any thread.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            // onScrollChanged sets the position with this controller as sender; skipping its own
            // changes keeps the scroll view from being moved back onto the position it just
            // produced.
            if (message.getSender() != ArticleContentViewController.this) {
                // The scroll view is touched, so the work is posted to the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleIncomingPosition(message.getNewValue());
                    }
                });
            }
        }
    };

    /**
     * Throws IllegalArgumentException for a null article or context. The listeners are added last,
     * after the initial content setup and scroll.
     */
    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // The injected factories are used just below, so injection must come first.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;

        _scrollView = _viewFactory.createScrollView(_context);
        // Past an article's left or right edge the folio moves on to the next article.
        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);

        // initContent sets the fill scales and the article dimensions that scrollToPosition needs
        // to convert the offset.
        initContent();
        _scrollView.setScalingFactor(scale, scale, null, true);
        scrollToPosition(_article.getScrollPosition());

        _scrollView.addScrollListener(this);
        _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Reads the tiles and sizes the scroll view for them.
     */
    private void initContent() {
        // Null tiles become an empty list so the loops can run, but updateContent still compares
        // against the raw list.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        _tiles = (tiles == null) ? Collections.<Tile>emptyList() : tiles;
        _orientation = _folioViewUtils.getArticleOrientation(_article);
        _isHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        _isHtml = _folioViewUtils.isCurrentArticleHTML(_article);

        Dimension targetDimensions = _folioViewUtils.getCurrentArticleDimensions(_article);
        // The scale of the article's pages at the folio's scale.
        float defaultScale = 1;
        if (_scaleHtmlArticlesToFillDimension != null && _isHtml) {
            // The HTML pages are stretched to the fill size.
            _articleDimensions = _scaleHtmlArticlesToFillDimension;
            // Example: a target of 768x1024 and a fill size of 800x1280 give _fillScaleX = 800/768
            // ≈ 1.042 and _fillScaleY = 1.25. A zero target side leaves that scale at 1.
            _fillScaleX = targetDimensions.width > 0 ? (float) _articleDimensions.width / targetDimensions.width : 1;
            _fillScaleY = targetDimensions.height > 0 ? (float) _articleDimensions.height / targetDimensions.height : 1;
        } else {
            _articleDimensions = targetDimensions;
            _fillScaleX = 1;
            _fillScaleY = 1;
            // Example: a 768x1024 page with an 800x1280 fill size gives defaultScale = min(1.042,
            // 1.25) = 1.042, so the page fits by width.
            if (_scaleHtmlArticlesToFillDimension != null && targetDimensions.width > 0 && targetDimensions.height > 0) {
                // The folio is not scaled when HTML articles fill the view: other pages are fitted
                // into it here.
                defaultScale = Math.min((float) _scaleHtmlArticlesToFillDimension.width / targetDimensions.width,
                        (float) _scaleHtmlArticlesToFillDimension.height / targetDimensions.height);
            }
        }

        // Each overlay is keyed by its Overlay object, so one listed on tiles 1 and 3 gets the
        // range [1, 3], which also covers tile 2.
        _overlayTiles.clear();
        Rect contentBounds = new Rect();
        for (int i = 0; i < _tiles.size(); i++) {
            Tile tile = _tiles.get(i);
            // Android's Rect.union sets an empty rect to the first frame it gets. Only the right
            // and bottom edges are used further down.
            contentBounds.union(getFrame(tile.bounds));
            for (Overlay overlay : tile.overlays) {
                int[] range = _overlayTiles.get(overlay);
                if (range == null) {
                    _overlayTiles.put(overlay, new int[] { i, i });
                } else {
                    range[1] = i;
                }
            }
        }
        // Reallocated on every rebuild so their length always matches the tile count.
        _tileLocations = new WindowLocation[_tiles.size()];
        _tileStates = new IContentLifecycle.LifecycleState[_tiles.size()];

        // One chunk per page; a smooth-scrolling article does not snap to them.
        ScrollView2D.SnappingType snapping;
        if (_folioViewUtils.isCurrentArticleSmoothscrolling(_article)) {
            snapping = ScrollView2D.SnappingType.NONE;
        } else if (_isHorizontal) {
            snapping = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
        } else {
            snapping = ScrollView2D.SnappingType.VERTICAL_ONLY;
        }
        // One chunk is one page. Max(1, …) keeps the divisions below off zero. Example: five
        // horizontal pages 1024 wide give contentBounds.right 5120, which is 5 chunks.
        int chunkWidth = Math.max(1, _articleDimensions.width);
        int chunkHeight = Math.max(1, _articleDimensions.height);
        _scrollView.setDimensionsOfScrollableContent(snapping, chunkWidth, Math.max(1, (float) contentBounds.right / chunkWidth),
                chunkHeight, Math.max(1, (float) contentBounds.bottom / chunkHeight));

        // The article's enableZooming decides whether it zooms, by pinch and by double tap; it
        // starts unzoomed.
        boolean zoom = _article.isZoomingEnabled();
        // Without zooming the maximum equals the default, so the scale cannot change. Example:
        // with zooming and a defaultScale of 1.042 the maximum is about 4.17.
        _scrollView.setScalingLimits(defaultScale, defaultScale * (zoom ? MAX_ZOOM : 1), defaultScale, true);
        _scrollView.setScalingEnabled(zoom);
        _scrollView.setDoubletapEnabled(zoom);
        _scrollView.setScaleToDefault();
    }

    /**
     * Bounds in article space as placed in the scroll view.
     */
    private Rect getFrame(final Rect bounds) {
        // Each edge is rounded separately, so a frame can be one pixel wider or narrower than its
        // width times the scale. Example: left 768 at a scale of 1.042 becomes 800.
        return new Rect(Math.round(bounds.left * _fillScaleX), Math.round(bounds.top * _fillScaleY),
                Math.round(bounds.right * _fillScaleX), Math.round(bounds.bottom * _fillScaleY));
    }

    private static RelativeLayout.LayoutParams createLayoutParams(final Rect frame) {
        // The views are positioned by margins from the top-left of the content, in scroll view
        // coordinates.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frame.width(), frame.height());
        layoutParams.leftMargin = frame.left;
        layoutParams.topMargin = frame.top;
        return layoutParams;
    }

    /**
     * Rebuilds the content if the article's tiles have changed (a new manifest).
     */
    void updateContent() {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        // The check is by identity, so only a different list triggers a rebuild; null tiles leave
        // the content as it is. Invalidating the windows lets the memory manager run a new pass
        // that creates content for the new tiles.
        if (tiles != null && tiles != _tiles) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Article (%s) has new tiles, rebuilding its content", _article.getId());
            removeAllContent();
            initContent();
            scrollToPosition(_article.getScrollPosition());
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    public View getView() {
        return _scrollView;
    }

    void removeContentAndDisableController() {
        // Safe to call twice. removeAllContent also clears the tile locations, so the lifecycle
        // calls find no tile until the next updateWindowSize.
        if (_enabled) {
            _enabled = false;
            _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            removeAllContent();
        }
    }

    void enableController() {
        // The scroll view is moved back to the article's position, which may have changed while
        // the controller was disabled. Content comes back only with the next updateWindowSize.
        if (!_enabled) {
            _enabled = true;
            _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
            scrollToPosition(_article.getScrollPosition());
        }
    }

    // ---------------------------------------------------------------- focus and visibility

    void setDistanceFromFocusArticle(final int distanceFromFocusArticle, final boolean visibleToUser) {
        boolean wasFocused = _distanceFromFocusArticle == 0;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        boolean isFocused = _distanceFromFocusArticle == 0;

        // Only tile-less overlays get focus calls, and only on a change between focused and
        // unfocused.
        if (isFocused != wasFocused) {
            for (PlacedContent placedContent : _placedContents.values()) {
                if (placedContent.isOverlay) {
                    if (isFocused) {
                        placedContent.content.getLifecycleDelegate().onFocus();
                    } else {
                        placedContent.content.getLifecycleDelegate().onUnfocus();
                    }
                }
            }
        }
        setImmediateVisibility(visibleToUser);
        // Runs on every call while focused, not only on a change, so the analytics and any pending
        // anchor are refreshed each time.
        if (isFocused) {
            navigateToNamedAnchor();
            updateAnalytics();
        }
    }

    void setImmediateVisibility(final boolean visibleToUser) {
        // Only a change notifies the contents on the pages currently in view (first to last
        // index).
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;
            ScrollPosition position = _article.getScrollPosition();
            for (PlacedContent placedContent : _placedContents.values()) {
                if (isOnTiles(placedContent, position.getFirstIndex(), position.getLastIndex())) {
                    notifyImmediateScreen(placedContent, visibleToUser);
                }
            }
            if (visibleToUser && _distanceFromFocusArticle == 0) {
                navigateToNamedAnchor();
            }
        }
    }

    private static boolean isOnTiles(final PlacedContent placedContent, final int firstTile, final int lastTile) {
        // An inclusive overlap test. Example: an overlay on [1, 3] and visible pages [3, 4] give 1
        // <= 4 and 3 >= 3, so it is on them.
        return placedContent.firstTile <= lastTile && placedContent.lastTile >= firstTile;
    }

    private static void notifyImmediateScreen(final PlacedContent placedContent, final boolean enter) {
        // Content that does not implement the listener gets no enter or exit calls.
        if (placedContent.content instanceof OnImmediateScreenChangeListener) {
            if (enter) {
                ((OnImmediateScreenChangeListener) placedContent.content).onImmediateScreenEnter();
            } else {
                ((OnImmediateScreenChangeListener) placedContent.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * An HTML article that was navigated to with a named anchor goes there once it is shown.
     */
    private void navigateToNamedAnchor() {
        if (_isHtml && !_tiles.isEmpty()) {
            // Only the first tile's content can take the anchor. If it is not yet placed, the
            // anchor is not read, so it stays stored for a later call.
            PlacedContent placedContent = _placedContents.get(_tiles.get(0));
            if (placedContent != null && placedContent.content instanceof HtmlAssetView) {
                String namedAnchor = _article.getAndResetNamedAnchor();
                if (namedAnchor != null) {
                    ((HtmlAssetView) placedContent.content).navToNamedAnchor(namedAnchor);
                }
            }
        }
    }

    private void updateAnalytics() {
        if (_distanceFromFocusArticle == 0 && !_tiles.isEmpty()) {
            // The focus index is clamped into range. The content is passed as null when that page
            // has none yet.
            int focusTile = clampTile(_article.getScrollPosition().getFocusIndex());
            PlacedContent placedContent = _placedContents.get(_tiles.get(focusTile));
            _analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtml, placedContent == null ? null : placedContent.content);
        }
    }

    // ---------------------------------------------------------------- scroll position

    /**
     * From the scroll view: the article's position follows it.
     */
    @Override
    public void onScrollChanged(final View v, final int l, final int t, final int oldl, final int oldt) {
        // calculatePosition needs at least one tile.
        if (!_enabled || _tiles.isEmpty()) {
            return;
        }
        ScrollPosition oldPosition = _article.getScrollPosition();
        ScrollPosition newPosition = calculatePosition(l, t);
        _article.setScrollPosition(newPosition, this, false);

        // Only while visible and only when the page range changed. Each content whose overlap with
        // the range changed gets an enter or exit call.
        if (_visibleToUser && (oldPosition.getFirstIndex() != newPosition.getFirstIndex() || oldPosition.getLastIndex() != newPosition.getLastIndex())) {
            for (PlacedContent placedContent : _placedContents.values()) {
                boolean wasVisible = isOnTiles(placedContent, oldPosition.getFirstIndex(), oldPosition.getLastIndex());
                boolean isVisible = isOnTiles(placedContent, newPosition.getFirstIndex(), newPosition.getLastIndex());
                if (wasVisible != isVisible) {
                    notifyImmediateScreen(placedContent, isVisible);
                }
            }
        }
        if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
            // The lifecycle windows are centred on the focus page.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
        updateAnalytics();
    }

    /**
     * The position for the given unscaled scroll: the offset along the layout axis, the first and
     * last page in the viewport and the page at its middle.
     */
    private ScrollPosition calculatePosition(final int l, final int t) {
        // Example, vertical, pages 1024 tall at a fill scale of 1, t = 1500: start 1500, end 2524,
        // middle 2012. Tile 0 (0–1024) is skipped. Tile 1 (1024–2048) sets first, last and focus
        // to 1, and tile 2 (2048–3072) sets last to 2, giving offset 1500, pages 1–2, focus 1.
        int start = _isHorizontal ? l : t;
        int extent = _isHorizontal ? _articleDimensions.width : _articleDimensions.height;
        int end = start + extent;
        int middle = start + extent / 2;

        int first = -1;
        int last = -1;
        int focus = -1;
        for (int i = 0; i < _tiles.size(); i++) {
            Rect frame = getFrame(_tiles.get(i).bounds);
            int tileStart = _isHorizontal ? frame.left : frame.top;
            int tileEnd = _isHorizontal ? frame.right : frame.bottom;
            // The one-pixel margin keeps a page that only touches the viewport edge out of the
            // range.
            if (tileEnd > start + 1 && tileStart < end - 1) {
                if (first == -1) {
                    first = i;
                }
                last = i;
            }
            if (focus == -1 && middle < tileEnd) {
                focus = i;
            }
        }
        // When no page overlaps the viewport, first and last fall back to the focus index clamped
        // into range.
        if (first == -1) {
            first = last = clampTile(focus);
        }
        // A middle beyond every page's end makes the last page the focus.
        if (focus == -1) {
            focus = _tiles.size() - 1;
        }
        // The offset is in article space, as navigation gives it.
        return new ScrollPosition(Math.round(start / (_isHorizontal ? _fillScaleX : _fillScaleY)), first, last, focus);
    }

    private int clampTile(final int index) {
        // Example with five tiles: 7 becomes 4 and -1 becomes 0. With no tiles it returns 0, so
        // callers check for an empty list first.
        return Math.max(0, Math.min(_tiles.size() - 1, index));
    }

    private void handleIncomingPosition(final ScrollPosition position) {
        if (!_enabled) {
            return;
        }
        // A reset puts the scale back to default before scrolling, so the offset is applied
        // unzoomed, and then forces a new lifecycle pass.
        boolean reset = position.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE;
        if (reset) {
            _scrollView.setScaleToDefault();
        }
        scrollToPosition(position);
        if (reset) {
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    private void scrollToPosition(final ScrollPosition position) {
        // Ends any running scroll animation before jumping. A negative offset is clamped to 0.
        _scrollView.finishAnimation();
        int offset = Math.max(0, position.getOffset());
        if (_isHorizontal) {
            // This is the inverse of calculatePosition's division. Example: offset 1024 with
            // _fillScaleY 1.25 scrolls to 1280.
            _scrollView.scrollToScaledPosition(Math.round(offset * _fillScaleX), 0);
        } else {
            _scrollView.scrollToScaledPosition(0, Math.round(offset * _fillScaleY));
        }
    }

    void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    // ---------------------------------------------------------------- lifecycle windows

    /**
     * Takes the window locations this article fills (the focus page and the pages around it along
     * the layout axis) and gives the rest back. The content of pages in the window is created; the
     * content of pages outside it is unloaded.
     */
    void updateWindowSize(final WindowSize windowSize) {
        // Locations from the previous pass are cleared first. An article without tiles still
        // consumes a vertical slice and places nothing.
        Arrays.fill(_tileLocations, null);
        if (_tiles.isEmpty()) {
            windowSize.consumeVerticalSlice();
        } else {
            int focus = clampTile(_article.getScrollPosition().getFocusIndex());
            int[] range = new int[2];
            if (_isHorizontal) {
                // The focus page and the valid tile range 0 to size − 1 are passed to the window
                // size.
                windowSize.unconsumeAroundHorizontalSlice(range, focus, 0, _tiles.size() - 1);
            } else {
                windowSize.unconsumeAroundVerticalSlice(range, focus, 0, _tiles.size() - 1);
            }

            WindowLocation center = windowSize.getCenterLocation();
            // Horizontally each set location maps to focus plus its distance from the centre
            // location. Vertically every location maps to the focus page unless the centre is
            // IN_VIEW. Locations that fall outside the tiles are dropped; a later location in
            // values() order overwrites an earlier one on the same tile.
            for (WindowLocation location : WindowLocation.values()) {
                if (windowSize.get(location)) {
                    int tile;
                    if (_isHorizontal) {
                        tile = focus + location.getDistanceFromInView() - center.getDistanceFromInView();
                    } else {
                        tile = (center == WindowLocation.IN_VIEW) ? focus + location.getDistanceFromInView() : focus;
                    }
                    if (tile >= 0 && tile < _tiles.size()) {
                        _tileLocations[tile] = location;
                    }
                }
            }
        }

        // Content of pages that left the window goes.
        for (Map.Entry<Object, PlacedContent> entry : new ArrayList<Map.Entry<Object, PlacedContent>>(_placedContents.entrySet())) {
            // The entries are copied because removeContent changes the map. Content spanning
            // several pages stays if any of its pages still has a location.
            if (getBestTile(entry.getValue(), _tileLocations) == -1) {
                removeContent(entry.getKey());
            }
        }
        // Content of pages in the window is created, below the overlays.
        for (int i = 0; i < _tiles.size(); i++) {
            // Tiles are created in index order, and overlays are added after each tile's content.
            if (_tileLocations[i] != null) {
                createContentForTile(i);
            }
        }
    }

    void onLifecycleUpdateStarting() {
        // Clears the per-pass state so states and estimates from an earlier pass are not reused.
        Arrays.fill(_tileStates, null);
        _estimatedContents.clear();
    }

    boolean addMemoryEstimate(final WindowLocation location) {
        // A location that maps to no page has nothing to estimate and counts as success.
        int tile = getTileAt(location);
        if (tile == -1) {
            return true;
        }
        for (PlacedContent placedContent : _placedContents.values()) {
            if (placedContent.isOnTile(tile) && _estimatedContents.add(placedContent.content)) {
                // Stops at the first refusal by the memory manager, so later contents on this page
                // are not added in this pass.
                if (!_memoryManager.addContent(placedContent.content, location, location.getLifecycleState())) {
                    return false;
                }
            }
        }
        return true;
    }

    void setContentLifecycle(final WindowLocation location, final IContentLifecycle.LifecycleState lifecycleState) {
        int tile = getTileAt(location);
        if (tile == -1) {
            return;
        }
        // The state is recorded before the contents are re-evaluated, so getBestTile always finds
        // at least this tile.
        _tileStates[tile] = lifecycleState;
        for (PlacedContent placedContent : _placedContents.values()) {
            if (placedContent.isOnTile(tile)) {
                // Content on several pages takes the state of the nearest of them.
                int bestTile = getBestTile(placedContent, _tileStates);
                applyLifecycle(placedContent, _tileStates[bestTile], _tileLocations[bestTile]);
            }
        }
    }

    private int getTileAt(final WindowLocation location) {
        // Returns the first tile with that location, or -1.
        for (int i = 0; i < _tileLocations.length; i++) {
            if (_tileLocations[i] == location) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The page of the content with the highest entry in the given per-page array (window
     * locations by ordinal order, i.e. nearest first, or lifecycle states, highest first); -1 if
     * it has none.
     */
    private static int getBestTile(final PlacedContent placedContent, final Object[] perTile) {
        int bestTile = -1;
        // The loop is bounded to the array, so ranges beyond it are cut off.
        for (int i = Math.max(0, placedContent.firstTile); i <= placedContent.lastTile && i < perTile.length; i++) {
            if (perTile[i] != null && (bestTile == -1 || isBetter(perTile[i], perTile[bestTile]))) {
                bestTile = i;
            }
        }
        return bestTile;
    }

    private static boolean isBetter(final Object a, final Object b) {
        // A higher lifecycle ordinal wins, but a lower window location ordinal wins; both
        // arguments must be of the same type.
        if (a instanceof IContentLifecycle.LifecycleState) {
            return ((IContentLifecycle.LifecycleState) a).ordinal() > ((IContentLifecycle.LifecycleState) b).ordinal();
        }
        return ((WindowLocation) a).ordinal() < ((WindowLocation) b).ordinal();
    }

    private static void applyLifecycle(final PlacedContent placedContent, final IContentLifecycle.LifecycleState state, final WindowLocation location) {
        // An identical state and location is not sent again.
        if (placedContent.state == state && placedContent.location == location) {
            return;
        }
        IContentLifecycle delegate = placedContent.content.getLifecycleDelegate();
        switch (state) {
            case IN_VIEW:
                delegate.onInView();
                break;
            case NEAR:
                // NEAR and FAR also pass the location and its sub-priority within the window.
                delegate.onNear(location.getSubPriorityWithinWindow(), location);
                break;
            case FAR:
                delegate.onFar(location.getSubPriorityWithinWindow(), location);
                break;
            case OUTSIDE:
                delegate.onOutside();
                break;
            case EXIT_FAR:
                delegate.onExitFar();
                break;
        }
        placedContent.state = state;
        placedContent.location = location;
    }

    // ---------------------------------------------------------------- content

    private void createContentForTile(final int index) {
        Tile tile = _tiles.get(index);
        // A tile's content is made once. If the factory returns null, nothing is stored, so the
        // next pass tries again.
        if (!_placedContents.containsKey(tile)) {
            IContent content = _contentFactory.contentForTile(_article, tile, _context);
            if (content != null) {
                // Inserted at _tileViewCount to stay below the overlays, which are appended.
                _scrollView.addView(content.getView(), _tileViewCount, createLayoutParams(getFrame(tile.bounds)));
                _tileViewCount++;
                placeContent(tile, new PlacedContent(content, false, index, index));
            }
        }

        for (Overlay overlay : tile.overlays) {
            // An overlay shared by several tiles is created only once. One without bounds in this
            // orientation, or without a view, is skipped and tried again on later passes.
            if (!_placedContents.containsKey(overlay)) {
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
                if (bounds == null) {
                    continue;
                }
                IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);
                if (overlayView == null) {
                    continue;
                }
                // The overlay is placed by its own bounds but tied to the tile range found in
                // initContent.
                int[] range = _overlayTiles.get(overlay);
                _scrollView.addView(overlayView.getView(), -1, createLayoutParams(getFrame(bounds)));
                PlacedContent placedContent = new PlacedContent(overlayView, true, range[0], range[1]);
                placeContent(overlay, placedContent);
                // Matches the onFocus that setDistanceFromFocusArticle would have sent had the
                // overlay existed then.
                if (_distanceFromFocusArticle == 0) {
                    overlayView.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    private void placeContent(final Object key, final PlacedContent placedContent) {
        _placedContents.put(key, placedContent);
        ScrollPosition position = _article.getScrollPosition();
        // New content on pages already in view gets the same enter call as content placed earlier.
        if (_visibleToUser && isOnTiles(placedContent, position.getFirstIndex(), position.getLastIndex())) {
            notifyImmediateScreen(placedContent, true);
        }
    }

    private void removeContent(final Object key) {
        PlacedContent placedContent = _placedContents.remove(key);
        if (placedContent != null) {
            // Content gets onExitFar before its view goes, unless its last state was already
            // EXIT_FAR.
            if (placedContent.state != IContentLifecycle.LifecycleState.EXIT_FAR) {
                placedContent.content.getLifecycleDelegate().onExitFar();
            }
            _scrollView.removeView(placedContent.content.getView());
            // Only tile views count toward the insertion index of new tile views.
            if (!placedContent.isOverlay) {
                _tileViewCount--;
            }
        }
    }

    private void removeAllContent() {
        // The keys are copied because removeContent changes the map.
        for (Object key : new ArrayList<Object>(_placedContents.keySet())) {
            removeContent(key);
        }
        Arrays.fill(_tileLocations, null);
    }

    // ---------------------------------------------------------------- IOverlayDataStore

    @Override
    public Object retrieveDataForOverlay(final Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    @Override
    public void storeDataForOverlay(final Overlay overlay, final Object data) {
        // Storing null removes the entry, so retrieveDataForOverlay returns null either way.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }
}
