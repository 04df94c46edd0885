/*
 * Moves the reader's position inside a folio at two levels: which article the folio shows, through
 * a ScrollPosition set on the Folio, and which tile or page an article shows, through a
 * ScrollPosition set on the Article. Requests arrive as direct calls, as navto: and goto: URIs, or
 * as general URIs that open an in-app browser or an external handler. setCurrentFolio must be
 * called first, since it stores the folio and its back-stack manager, and most public methods
 * throw IllegalStateException until then. In a right-bound folio the article order is mirrored.
 * When such a folio lays an article out horizontally, the tile order is mirrored too.
 */
package com.adobe.symp15.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.symp15.InAppBrowserActivity;
import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.ScrollPosition;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to navigate by position or by URI within a Folio.
 */
@Singleton
public class NavigationController {

    /**
     * Null until setCurrentFolio runs; verifyInitialized and isArticleIndexValid test it for null.
     * It is volatile, so a folio set on one thread is seen by reads on another.
     */
    private volatile Folio _folio = null;
    /**
     * Rebuilt for each new folio in setCurrentFolio; the back-navigation methods and signals
     * delegate to it.
     */
    private volatile FolioBackStackManager _backStackManager = null;

    /**
     * The four injected fields are filled by the inject adapter after construction, so they are
     * still null while the constructor runs.
     */
    @Inject
    ViewControllerFactory _controllerFactory;
    
    @Inject
    FolioViewUtils _folioViewUtils;
    
    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * Indicates whether navigating the folio to an article also resets the
     * scroll position within that article.
     */
    public enum SetFolioPositionOptions {
        /**
         * Only the folio position is updated.
         */
        NONE,
        /**
         * Reset the article to its first page (last page for flattened right-bound articles).
         */
        RESET_ARTICLE_POSITION,
    }
    
    /**
     * Picks an end of an article: FIRST maps to tile index 0 and LAST to the tile count minus one.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    @Inject
    public NavigationController() { }

    /**
     * Sets the folio the NavigationController will use.
     */
    public void setCurrentFolio(Folio currentFolio) {
        _folio = currentFolio;
        // _folio must be assigned before this line, because the factory is handed the folio to
        // build its back-stack manager.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Navigates to either the first or last tile in the specified article.
     * 
     * @param article the article to set
     * @param boundary if set to FIRST, navigate to the first tile in the article. If set to LAST,
     *                 navigate to the last tile in the article.
     * @param options the options applied to the new scroll position.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions options) {
        // The folio check runs before the argument checks, so a call with null arguments on an
        // unset controller reports IllegalStateException.
        verifyInitialized();
        
        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }
        
        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        // Tiles are looked up for the current orientation; a null list means no layout can be
        // found, and the position is then left alone.
        List<Tile> currentTiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (currentTiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
        } else {
            // Convert enum to tileIndex
            int tileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : (currentTiles.size() - 1);
            // Returns -1 for an empty tile list (FIRST gives index 0 and LAST gives -1, both out
            // of range), so the check below skips the update.
            int articleOffset = getOffsetForTileIndex(article, tileIndex);
            
            if (articleOffset >= 0) {
                // The tile index fills all three index arguments, so the new position points at
                // that single tile.
                ScrollPosition scrollPosition = new ScrollPosition(articleOffset, tileIndex, tileIndex, tileIndex);
                scrollPosition.setOptions(options);
                
                article.setScrollPosition(scrollPosition, this, true);
            }
        }
    }
    
    /**
     * Navigates to either the first or last tile in the specified article.
     * 
     * @param article the article to set
     * @param boundary if set to FIRST, navigate to the first tile in the article. If set to LAST,
     *                 navigate to the last tile in the article.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }
    
    /**
     * Navigates to the specified page number within the specified article index.
     * 
     * @param articleIndex the index into the folio's article list to be scrolled to pageNumber.
     * @param pageNumber Identifies which page to set the article to. If the page is mid-tile the
     *                   viewport will be placed CIRCA the requested position. Page count is 0 indexed.
     * @param shouldReverseHorizontallyFlatPages Indicates that page numbers should be reversed if the
     *                                           article is flattened with horizontal layout.
     */
    public void setArticlePosition(int articleIndex, double pageNumber, boolean shouldReverseHorizontallyFlatPages) {
        verifyInitialized();

        // A valid page lies in [0, tile count) and may be fractional; for example, 2.5 means
        // halfway through tile 2.
        if (pageNumber < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
        } else if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
        } else {
            Article article = _folio.getArticles().get(articleIndex);
            List<Tile> currentTiles = _folioViewUtils.getCurrentArticleTiles(article);

            if (currentTiles == null) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
            } else if (pageNumber >= currentTiles.size()) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
            } else {
                // Reversal applies only when the caller asks for it and the article is laid out
                // horizontally. With 5 tiles, page 1.25 becomes 5 - 1.25 - 1 = 2.75.
                boolean reversePageOrder = shouldReverseHorizontallyFlatPages && (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                double reversedPageNumber = reversePageOrder ? (currentTiles.size() - pageNumber - 1) : pageNumber;
                // The fraction of the tile to advance into: 0.75 in the example above, leaving
                // tile index 2.
                double pageNumberDegreeDecimals = reversedPageNumber - Math.floor(reversedPageNumber);
            
                int tileIndex = (int) Math.floor(reversedPageNumber);
                Tile tile = currentTiles.get(tileIndex);

                int offsetAmount;
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                    // The offset is the tile's leading edge plus the rounded fraction of its size.
                    // For example, left 2048, width 1024 and fraction 0.75 give 2048 + 768 = 2816.
                    offsetAmount = tile.bounds.left + (int)Math.round(tile.bounds.width() * pageNumberDegreeDecimals);
                } else {
                    offsetAmount = tile.bounds.top + (int)Math.round(tile.bounds.height() * pageNumberDegreeDecimals);
                }

                ScrollPosition scrollPosition = new ScrollPosition(offsetAmount, (int)reversedPageNumber, (int)reversedPageNumber, (int)reversedPageNumber);
                // This overload always forces a scale reset and lifecycle update, whatever the
                // caller's context.
                scrollPosition.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
                article.setScrollPosition(scrollPosition, this, true);
            }
        }
    }

    /**
     * Sets the folio scroll position to the specified article without resetting the
     * article's own scroll position.
     */
    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Sets the folio scroll position to the specified article.
     * 
     * @param shouldReset Indicates whether the article's scroll position should also be reset.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions shouldReset) {
        verifyInitialized();
        
        // Gives -1 when no article id matches, and the index overload below then ignores the call.
        int articleIndex = getArticleIndexById(_folio, article.getId());
        setFolioPosition(articleIndex, shouldReset);
    }
    
    /**
     * Sets the folio scroll position to the article at the specified index. Invalid indexes are ignored.
     * 
     * @param shouldReset Indicates whether the article's scroll position should also be reset.
     */
    public void setFolioPosition(int articleIndex, SetFolioPositionOptions shouldReset) {
        verifyInitialized();

        // Out-of-range indexes return before anything changes, including the optional article
        // reset.
        if (articleIndex < 0 || articleIndex >= _folio.getArticles().size()) {
            return; // Invalid article index
        }
        
        Article article = _folio.getArticles().get(articleIndex);
        
        // The article's own position is reset before the folio moves. Flattened right-bound
        // articles start from their last tile because their page order is mirrored.
        if (shouldReset == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            if (isFlattenedAndRightBinding(article)) {
                setArticlePosition(article, ArticleBoundary.LAST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);                
            } else {
                setArticlePosition(article, ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            }
        }

        Dimension currentDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // The folio offset is the folio width times the article index; for example, width 768 and
        // index 3 give 2304.
        ScrollPosition scrollPosition = new ScrollPosition(currentDimensions.width * articleIndex, articleIndex, articleIndex, articleIndex);

        _folio.setScrollPosition(scrollPosition, this, true);
    }
    
    /**
     * Navigates to the the position specified by a navto: url. If the specified article is not found, or a correct path following that, the position will not be changed.
     * @param uri The navto: url to be handled.
     */
    public void handleNavToUri(Uri uri) {
        verifyInitialized();
        
        String scheme = uri.getScheme();
        // The scheme compare ignores case; any other scheme is logged and dropped.
        if (!"navto".equalsIgnoreCase(scheme)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }
        
        String authority = uri.getAuthority();
        // The authority is looked up as an article id even for "relative" URIs; it gives -1 when
        // nothing matches.
        int articleIndex = getArticleIndexById(_folio, authority);

        List<String> qualifierSeqments = uri.getPathSegments();
        String fragment = uri.getFragment();

        // A null authority (for example "navto:foo") is not "relative" and falls to the article lookup.
        if ("relative".equalsIgnoreCase(authority) && qualifierSeqments != null && !qualifierSeqments.isEmpty()) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);

            if (qualifierSeqments.size() != 1) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, qualifierSeqments.size());

            } else {
                String qualifier = qualifierSeqments.get(0);

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);

                // The folio's focus index is the index of the article now on screen.
                int currentFolioPos = _folio.getScrollPosition().getFocusIndex();

                if (qualifier.equalsIgnoreCase("first")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);

                    // The first article in reading order is the last index in a right-bound folio;
                    // with 10 articles that is 9.
                    int firstIdx = _folio.isRightBinding() ? (_folio.getArticles().size() - 1) : 0;

                    // Nothing happens when the folio is already there, and the fragment is then
                    // ignored as well.
                    if (firstIdx != currentFolioPos) {
                        handleFragments(fragment, firstIdx);
                        setFolioPosition(firstIdx, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }

                } else if (qualifier.equalsIgnoreCase("last")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifier);

                    int lastIdx = _folio.isRightBinding() ? 0 : (_folio.getArticles().size() - 1);

                    if (lastIdx != currentFolioPos) {
                        handleFragments(fragment, lastIdx);
                        setFolioPosition(lastIdx, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }

                } else if (qualifier.equalsIgnoreCase("next")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, qualifier, _folio.getScrollPosition().getFocusIndex());

                    // In a right-bound folio, "next" moves to the lower index; from 4 it goes to
                    // 3.
                    int targetIndex = _folio.isRightBinding() ? (currentFolioPos - 1) : (currentFolioPos + 1);

                    // isArticleIndexValid stops the step at either end of the folio, so "next" on
                    // the last article does nothing.
                    if (isArticleIndexValid(targetIndex) && targetIndex != currentFolioPos) {
                        handleFragments(fragment, targetIndex);
                        setFolioPosition(targetIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }

                } else if (qualifier.equalsIgnoreCase("previous")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);

                    int targetIndex = _folio.isRightBinding() ? (currentFolioPos + 1) : (currentFolioPos - 1);

                    if (isArticleIndexValid(targetIndex) && targetIndex != currentFolioPos) {
                        handleFragments(fragment, targetIndex);
                        setFolioPosition(targetIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }

                } else if (isInteger(qualifier)) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);

                    // The number counts in reading order and is mirrored for right-bound folios:
                    // with 10 articles, "2" maps to index 7. isInteger has already rejected text
                    // that parseInt would refuse.
                    int targetIndex = _folio.isRightBinding() ? (_folio.getArticles().size() - Integer.parseInt(qualifier) - 1) : Integer.parseInt(qualifier);

                    if (isArticleIndexValid(targetIndex) && targetIndex != currentFolioPos) {
                        handleFragments(fragment, targetIndex);
                        setFolioPosition(targetIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    }

                } else if (qualifier.equalsIgnoreCase("current")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
                    
                    // This is the only caller that enables the next/previous page steps in the
                    // fragment.
                    handleFragments(fragment, currentFolioPos, true);
                    // With no fragment, the article returns to its start; with a fragment, the
                    // position the fragment set is kept.
                    setFolioPosition(currentFolioPos, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);

                } else if (qualifier.equalsIgnoreCase("reset")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);

                    resetToBeginningOfFolio();

                } else {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
                }
            }

        } else {
            // Here the authority is an article id. An unknown id gives -1, so handleFragments logs
            // and returns and setFolioPosition ignores the index.
            handleFragments(fragment, articleIndex);
            setFolioPosition(articleIndex, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
        }
    }
    
    /**
     * Unlike the navto:/goto: handlers, this does not need a folio to be set.
     */
    public void handleUri(Uri clickedUri, boolean openInBrowser) {
        String mimeType = UriUtils.getMimeType(clickedUri);
        // The browser is used only when asked for and when the MIME type is unknown or names HTML.
        // Locale.ENGLISH keeps lower-casing from depending on the device locale.
        if (openInBrowser && (null == mimeType || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", clickedUri.toString());
                // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
                // a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currentActivity.startActivity(intent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");   
            }
        } else {
            _externalIntentHandler.handleUri(clickedUri);
        }
    }
    
    /**
     * Navigates to the the position specified by a "goto:" url. If the specified url isn't recognized, the position will not be changed.
     * @param goToUri The goto: url to be handled.
     */
    public void handleGoToUri(Uri goToUri) {
        verifyInitialized();

        String scheme = goToUri.getScheme();
        if (!"goto".equalsIgnoreCase(scheme)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", goToUri);
            return;
        }

        String authority = goToUri.getAuthority();
        String path = goToUri.getPath();
        // Authority and path are compared exactly and case-sensitively, unlike the scheme; any
        // other pair is silently ignored.
        if (( authority.compareTo("ApplicationViewState") == 0 ) &&
                ( path.compareTo("/library") == 0 )) {
            gotoLibrary();
        } else if (( authority.compareTo("FolioNavigation") == 0 ) &&
                ( path.compareTo("/lastview") == 0 )) {
            goToLastSavedPosition();
        }
    }

    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            // Clear the activities above an existing Library Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    public void goToLastSavedPosition() {
        verifyInitialized();
        // Restoring the saved location is left entirely to the back-stack manager built for the
        // current folio.
        _backStackManager.goBackToLastSavedLocation();
    }

    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }

    /**
     * Set named anchor or tile index to the indicated article
     */
    private void handleFragments(String fragment, int articleIndex) {
        handleFragments(fragment, articleIndex, false);
    }

    /**
     * A null fragment does nothing. HTML articles take the fragment as a named anchor. Other
     * articles accept "first"/"last", a numeric page, and, only when enablePageSteps is true,
     * "next"/"previous".
     */
    private void handleFragments(String fragment, int articleIndex, boolean enablePageSteps) {
        if (fragment != null) {
            if (!isArticleIndexValid(articleIndex)) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleIndex);
                return;
            }

            Article article = _folio.getArticles().get(articleIndex);
            if (_folioViewUtils.isCurrentArticleHTML(article)) {
                article.setNamedAnchor(fragment);
            } else {
                ArticleBoundary boundary = parseBoundary(fragment);
                if (boundary != null) {
                    if (isFlattenedAndRightBinding(article)) {
                        // Tiles of these articles run in mirrored order, so the reader's first
                        // page is the last tile.
                        boundary = (boundary == ArticleBoundary.FIRST) ? ArticleBoundary.LAST : ArticleBoundary.FIRST; // invert boundary.
                    }
                    setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);

                } else if (enablePageSteps && fragment.equalsIgnoreCase("next")) {
                    // getCurrentFocusedPageNumber counts in reading order, and passing
                    // isRightBinding lets setArticlePosition mirror the number back for horizontal
                    // articles. setArticlePosition also rejects pages at or beyond the tile count.
                    int nextPageNumber = getCurrentFocusedPageNumber(article) + 1;

                    if (nextPageNumber >= 0 && nextPageNumber <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                        setArticlePosition(articleIndex, nextPageNumber, _folio.isRightBinding());
                    }

                } else if (enablePageSteps && fragment.equalsIgnoreCase("previous")) {
                    int prevPageNumber = getCurrentFocusedPageNumber(article) - 1;

                    if (prevPageNumber >= 0 && prevPageNumber <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                        setArticlePosition(articleIndex, prevPageNumber, _folio.isRightBinding());
                    }

                } else {
                    try {
                        // A fractional value such as "2.5" lands mid-tile; setArticlePosition
                        // rejects negative and out-of-range values.
                        double fragmentTileIndex = Double.parseDouble(fragment);
                        setArticlePosition(articleIndex, fragmentTileIndex, _folio.isRightBinding());
                    } catch (NumberFormatException e) {
                        DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                    }
                }
            }
        }
    }
    
    /**
     * Returns the tile's left edge for horizontal layouts and its top edge otherwise, or -1 when
     * tiles are missing or the index is out of range.
     */
    private int getOffsetForTileIndex(Article article, int tileIndex) {
        int result = -1;

        List<Tile> currentTiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (currentTiles != null && tileIndex >= 0 && tileIndex < currentTiles.size()) {
            if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                result = currentTiles.get(tileIndex).bounds.left;
            } else {
                result = currentTiles.get(tileIndex).bounds.top;
            }
        }
        
        return result;
    }
    
    /**
     * Linear scan returning the first case-insensitive id match, or -1. For example, "ART2"
     * matches an article with id "art2".
     */
    private int getArticleIndexById(Folio folio, String Id) {
        int articleIndex = -1;
        for (int i = 0; i < folio.getArticles().size(); i++) {
            Article article = folio.getArticles().get(i);
            if (article.getId().equalsIgnoreCase(Id)) {
                articleIndex = i;
                break;
            }
        }
        return articleIndex ;
    }
    
    private void verifyInitialized() {
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Matching ignores case; any other text yields null, which callers treat as "not a boundary".
     */
    private static ArticleBoundary parseBoundary(String tileIndex) {
        if (tileIndex.equalsIgnoreCase("first")) {
            return ArticleBoundary.FIRST;
        }

        if (tileIndex.equalsIgnoreCase("last")) {
            return ArticleBoundary.LAST;
        }

        return null;
    }
    
    /**
     * True only for text Integer.parseInt accepts, so "1.5" and numbers beyond the int range count
     * as non-integers.
     */
    private boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

	private boolean isArticleIndexValid(int articleIndex) {
		// Also false while no folio is set, so callers need no separate null check.
		return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
	}

    /**
     * Moves the folio to its first article in reading order, resets every article to its reading
     * start, then restarts FolioActivity so the view rebuilds from these positions.
     */
    private void resetToBeginningOfFolio() {
        // Configure folio scroll position
    	if (_folio.isRightBinding()) {
    		setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
    	} else {
    		setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
    	}

        // Configure all article scroll positions
        for (Article article : _folio.getArticles()) {
            if (isFlattenedAndRightBinding(article)) {
            	setArticlePosition(article, ArticleBoundary.LAST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            } else {
            	setArticlePosition(article, ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            }
        }

        reopenFolioActivity();
    }

    // This method is used to reinitialize folio by restarting the folio activity.
    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // CLEAR_TOP removes activities above an existing FolioActivity; the extras name the
            // folio and mark the start as a reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("folioId", _folio.getId());
            intent.putExtra("isResetActivity", true);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    private int getCurrentFocusedPageNumber(Article article) {
        ScrollPosition pos = article.getScrollPosition();

        // For mirrored articles the focus index is turned into a reading-order page: with 8 pages
        // and focus index 6, the result is 8 - 6 - 1 = 1.
        return isFlattenedAndRightBinding(article) ?
                _folioViewUtils.getCurrentArticleNumberOfPages(article) - pos.getFocusIndex() - 1  : pos.getFocusIndex();
    }

    /**
     * Indicates whether the specified article will be layed out horizontally and the folio is right bound.
     */
    private boolean isFlattenedAndRightBinding(Article article) {
        // "Flattened" here means the current layout policy is HORIZONTAL; only this combined with
        // a right-bound folio mirrors tile order.
        return _folio.isRightBinding() && (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
    }
}
