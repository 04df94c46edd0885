/*
 * Keeps a horizontal strip of article views in step with a Folio's scroll position and manages how
 * much article content stays loaded. The constructor injects dependencies, builds the drawer
 * layout and subscribes to the folio's scroll signal, but the scroll view is only created once
 * FolioView reports a size. A user pan reaches onScrollChanged, which writes a new ScrollPosition
 * into the folio with this controller as sender; the folio's change signal then reaches
 * handleScrollPositionChange, which updates visibility, media and memory and re-scrolls only for
 * outside changes. The memory manager's signal runs updateContentLifecycleWindows, which hands
 * window locations to controllers outward from the focus article and sets their lifecycle states
 * within memory estimates. Controllers are cached by article index in loaded and unloaded arrays,
 * and scroll changes seen while the activity is paused are replayed on resume.
 */
package com.adobe.symp15.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.analytics.AnalyticsFolioController;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.toc.TocListView;
import com.adobe.symp15.folioview.view.FolioDrawerLayout;
import com.adobe.symp15.folioview.view.FolioView;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.ScrollPosition;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.collection.SignalingArrayList;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.CollectionUtils;
import com.adobe.symp15.utils.DpsIterator;
import com.adobe.symp15.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * keeps a FolioView and a Folio in sync while navigating and animating it
 */
public class FolioViewController implements ScrollView2D.ScrollListener
{
    /**
     * Count of WindowLocation constants; it sizes the per-location controller table and bounds
     * every loop over it, with each location's ordinal as its index.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    //<editor-fold desc="Dependencies">
    @Inject
    ViewFactory _viewFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    NavigationController _navController;

    @Inject
    AnalyticsFolioController _analyticsFolioController;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    MediaPlaybackManager _mediaManager;

    // </editor-fold>

    private Folio _folio;

    private Context _context;
    /**
     * Stays null until the first size callback from FolioView; handleScrollPositionChange returns
     * early while it is null, and getArticleController and scrollToCurrentPosition need it set.
     */
    private ScrollView2D _scrollView;

    /**
     * Uniform scale from unscaled folio units to screen pixels; 1.0 until layoutFolioScrollView
     * computes it, and handed to each new ArticleViewController.
     */
    private float _folioScale;

    /**
     * Set when an update is asked for while a memory pass is running; checked and cleared at the
     * end of that pass, which then runs the update again.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _activityPaused = false;
    /**
     * Only the newest change seen while paused is kept; each later one overwrites it, and it is
     * replayed once after the activity resumes.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * Window locations not yet given to any article in the current pass; reset at the start of
     * every pass and narrowed as each article claims locations.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * Indexed by WindowLocation ordinal; within one pass each slot holds at most one controller,
     * and a second claim throws.
     */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];
    private final boolean _scaleHtmlArticlesToFill;
    /**
     * Set only in layoutFolioScrollView when scaling to fill and null otherwise; the fill branches
     * elsewhere read it, so they depend on layout having run.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * Article controllers keyed by article index. Disabled controllers are kept in
     * _unloadedArticleControllers so they can be re-enabled instead of created again.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;
    /**
     * An index is in at most one of the two arrays: disableArticleController moves it here and
     * throws if it was not loaded or is already here, and getArticleController moves it back.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;
    /**
     * Article indices last marked immediately visible; handleImmediateVisibilityChange replaces it
     * with a new set on each call.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

    private final FolioDrawerLayout _drawerLayout;
    private final FolioView _folioView;
    private final TocListView _tocView;
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> scrollPositionChangeSignalMessage)
        {
            // Every folio scroll change, whoever sent it, comes through here.
            handleScrollPositionChange(scrollPositionChangeSignalMessage);
        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Reacts only to the reader activity and only while a folio is attached; _folio is
            // null after onDestroy.
            if ((activity instanceof FolioActivity) && _folio != null)
            {
                _activityPaused = true;
            }
        }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if ((activity instanceof FolioActivity) && _folio != null)
            {
                _activityPaused = false;
                if (_scrollChangeWhilePaused != null)
                {
                    // The paused flag is cleared first, so the deferred change is handled now
                    // instead of being stored again.
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if ((activity instanceof FolioActivity))
            {
                // Removes every lifecycle and memory subscription made in initializeViews; the
                // folio's scroll subscription is left for onDestroy.
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void aVoid)
        {
            // The signal carries no value, so the folio's current scroll position is used.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    /**
     * Rejects a null folio or context before anything else, since all the setup that follows needs
     * both.
     */
    FolioViewController(Folio folio, Context context)
    {
        if (folio == null)
        {
            throw new IllegalArgumentException("Folio must not be null.");
        }
        else if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Injection must come first: _viewFactory and _settingsService are read below and are null
        // until this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _folio = null;
        _scrollView = null;
        _folioScale = 1.0f;
        _context = context;

        _folio = folio;

        //Read once; this setting does not change inside the same folio controller
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // The drawer layout is the root view returned by getView; the TOC list and the folio view
        // are looked up inside it by id and cast to their types.
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.reader_activity_left_drawer);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.reader_activity_folio_view);

        // The scroll view cannot be sized until FolioView knows its size, so all view setup waits
        // for this callback.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener()
        {
            @Override
            public void onSizeChanged(int newWidth, int newHeight)
            {
                initializeViews(newWidth, newHeight);
            }
        });

        // Removed again in onDestroy; until the scroll view exists, handleScrollPositionChange
        // ignores these messages.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Runs on every size report but builds only once: it creates the scroll view with overscroll,
     * scaling and double tap turned off, inserts it as FolioView's first child, sizes it, moves to
     * the starting or current article, then subscribes to lifecycle and memory signals.
     */
    private void initializeViews(int width, int height)
    {
        if (_scrollView == null)
        {
            _scrollView = _viewFactory.createScrollView(_context);

            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);

            _folioView.addView(_scrollView, 0);

            layoutFolioScrollView(width, height);

            // At the beginning the starting article is the last in the list for right binding and
            // the first otherwise; an empty article list would throw on either lookup.
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
            {
                if (_folio.isRightBinding())
                {
                    Article lastArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(lastArticle);
                }
                else
                {
                    _navController.setFolioPosition(_folio.getArticles().get(0));
                }
            }
            else
            {
                //When not on the first article, scroll to the current article before showing it.
                scrollToCurrentPosition();
            }

            // Subscribing only in the first-build branch keeps each handler registered once; the
            // destroyed handler removes them again.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

            //Trigger the first lifecycle window update.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
        //called again on a size change (e.g. rotation), which is not supported
        else
        {
            // Later size changes only log, so scale and layout keep the first size reported.
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    /**
     * Applies a folio scroll change to the views: a changed visible range updates immediate
     * visibility, a changed focus notifies the media and memory managers, and a change sent by
     * anyone but this controller also moves the scroll view.
     */
    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> scrollPositionChangeSignalMessage)
    {
        if (_scrollView == null) return; // not laid out yet: initializeViews goes to the current position
        if (_activityPaused)
        {
            _scrollChangeWhilePaused = scrollPositionChangeSignalMessage;
        }
        else
        {
            ScrollPosition oldScrollPosition = scrollPositionChangeSignalMessage.getOldValue();
            ScrollPosition scrollPosition = scrollPositionChangeSignalMessage.getNewValue();

            // Both range ends are compared, so a change on either side of the visible range is
            // enough to refresh visibility.
            if (oldScrollPosition.getFirstIndex() != scrollPosition.getFirstIndex()
                || oldScrollPosition.getLastIndex() != scrollPosition.getLastIndex())
            {
                handleImmediateVisibilityChange(scrollPosition);
            }

            if (oldScrollPosition.getFocusIndex() != scrollPosition.getFocusIndex())
            {
                _mediaManager.onFocusArticleChanged();
                // A new focus article shifts every window location, so the lifecycle windows are
                // invalidated.
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            //If we didn't originate the scroll, make sure we're still in the right place.
            if (scrollPositionChangeSignalMessage.getSender() != this)
            {
                // Changes sent by this controller come from onScrollChanged and already match the
                // view; any other sender needs the scroll view stopped and moved to the new focus.
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Worked example: a 1024x768 folio in a 2048x1536 view with maximum 1.5 gives width and height
     * scales of 2, so the scale is min(2, 2, 1.5) = 1.5 and the scroll view is 1536x1152, centred.
     * In a 512x384 view the scale is 0.5, because the maximum only caps scaling up.
     */
    private void layoutFolioScrollView(int width, int height)
    {

        Dimension folioDimensions;

        if (_scaleHtmlArticlesToFill)
        {
            //If we are scaling HTML articles to fill the screen, the articles always have the same dimension as our view
            _scaleHtmlArticlesToFillDimension = new Dimension(width, height);
            // When filling, the folio takes the view's own size, so the scale below is fixed at 1.
            folioDimensions = _scaleHtmlArticlesToFillDimension;

            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        }
        else
        {
            folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }

        int folioWidth = folioDimensions.width;
        int folioHeight = folioDimensions.height;

        float maximumScale = getScaleUpFoliosMaximum();

        //Find how much to scale the width and height to fit the view:
        float widthScale = (float) width / folioDimensions.width;
        float heightScale = (float) height / folioDimensions.height;

        //Never scale up past the maximum.
        if (_scaleHtmlArticlesToFill)
        {
            _folioScale = 1.0f;
        }
        else
        {
            _folioScale = Math.min(Math.min(widthScale, heightScale), maximumScale);
        }

        // Publishes the chosen scale to the shared view model.
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        int scaledWidth = Math.round(folioWidth * _folioScale);
        int scaledHeight = Math.round(folioHeight * _folioScale);

        //Scale the scrollView and articles and set the size of the scrollView.
        _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledWidth, scaledHeight), true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(layoutParams);

        //Set the size of the scrollable content: one chunk per article.
        int numArticles = _folio.getArticles().size();
        // Content is given in unscaled units: one chunk of folio width per article in a single
        // row, snapping only horizontally; 10 articles 1024 wide make content 10240 wide.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, folioDimensions.width, numArticles, folioDimensions.height, 1);
    }

    private boolean getScaleHtmlArticlesToFill()
    {
        Boolean scaleToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        // A missing setting counts as false.
        return (scaleToFill != null) && (scaleToFill);
    }

    private float getScaleUpFoliosMaximum()
    {
        Float maximumScale = _settingsService.getFloat("ScaleUpFoliosMaximum");
        // A missing setting counts as 1 and values below 1 are raised to 1; for example 0.5
        // becomes 1, so this cap never lowers the fit scale.
        return Math.max((maximumScale == null) ? 1 : maximumScale, 1);
    }

    /**
     * Calculate the proper lifecycle state for visible and nearby ArticleViewControllers
     * and update their content windows accordingly.
     *
     * @param scrollPosition the scroll position to compute the windows for
     */
    private void updateContentLifecycleWindows(ScrollPosition scrollPosition)
    {
        // The update is refused off the main thread with an exception.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // If a memory pass is already running, including one started higher up this same call
        // stack, the request is only recorded and the update runs again when that pass ends.
        if (_memoryManager.isMemoryPassActive())
        {
            _needsLifecycleWindowUpdate = true;
        }
        else
        {
            _memoryManager.startMemoryPass();
            // Every window location becomes available again for this pass.
            _remainingWindowSize.setLocationsToInitialValues();

            //Clearing all windows in this controller.
            for (int i = 0; i < _controllerAtWindowLocation.length; i++)
            {
                _controllerAtWindowLocation[i] = null;
            }

            //Loaded controllers that get no window location are disabled afterwards.
            final Set<ArticleViewController> controllersToDelete = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            final Set<ArticleViewController> controllersNotToDelete = new HashSet<ArticleViewController>();

            final SignalingArrayList<Article> articleList = _folio.getArticles();
            int focusIndex = scrollPosition.getFocusIndex();

            //First create or retrieve controllers in the focus article, and then work from middle of the screen to outer edges on both sides.
            DpsIterator<Article> articleIterator = new DpsIterator<Article>(articleList, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

            // The farthest indices reached on each side, counting skipped articles, feed the stop
            // checks at the end of each step.
            int rightMostController = focusIndex;
            int leftMostController = focusIndex;

            while (articleIterator.hasNext())
            {
                int currentArticleIndex = articleIterator.getIndexOfNextItem();

                if (currentArticleIndex > focusIndex)
                {
                    rightMostController = currentArticleIndex;
                }
                else if (currentArticleIndex < focusIndex)
                {
                    leftMostController = currentArticleIndex;
                }

                Article currentArticle = articleIterator.next();

                // An article on a side with no free location gets no controller, but the loop
                // continues so the extremes above keep growing.
                if ((currentArticleIndex > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation())
                    || (currentArticleIndex < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()))
                {
                    //Skip this controller, but keep going so we can gather
                    //the left most and right most computed indices
                    continue;
                }

                int offsetFromFocus;

                if (_folio.isRightBinding())
                {
                    // For right binding the offset is measured on the reversed order: with 10
                    // articles, article index 3 and focus 5, the inverted index is 6 and the
                    // offset is 1, where left binding would give -2.
                    int invertedIndex = articleList.size() - currentArticle.getIndex() - 1;
                    offsetFromFocus = invertedIndex - focusIndex;
                }
                else
                {
                    offsetFromFocus = currentArticle.getIndex() - focusIndex;
                }

                // Returns the loaded controller, a re-enabled one or a new one; in each case it is
                // kept off the disable list.
                ArticleViewController currentController = getArticleController(currentArticle, currentArticleIndex, offsetFromFocus, offsetFromFocus == 0);
                controllersToDelete.remove(currentController);

                WindowSize currentWindowSize = currentController.getWindowSize();

                //The focus article gets every remaining window location, with its center location set to IN_VIEW.
                if (currentArticleIndex == focusIndex)
                {
                    // The focus article is offered every free location, with its center set to
                    // IN_VIEW.
                    currentWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                    currentWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                }
                else if (currentArticleIndex > focusIndex)
                {
                    currentWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                }
                else if (currentArticleIndex < focusIndex)
                {
                    currentWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                currentController.updateWindowSize(currentWindowSize);
                // Locations this article took leave the pool, so later articles cannot claim them.
                _remainingWindowSize.disableFrom(currentWindowSize);

                for (WindowLocation location : WindowLocation.values())
                {
                    if (currentWindowSize.get(location))
                    {
                        int locationInt = location.ordinal();
                        if (_controllerAtWindowLocation[locationInt] != null)
                        {
                            // Two controllers on one location means the pool was not narrowed; the
                            // pass stops with an exception.
                            throw new IllegalStateException("Article controller was not null at location " + location);
                        }
                        _controllerAtWindowLocation[locationInt] = currentController;
                        controllersNotToDelete.add(currentController);
                    }
                }

                if (currentArticleIndex == focusIndex)
                {
                    //Stop once the focus article has used up every window location.
                    if (!_remainingWindowSize.containsEnabledWindowLocation())
                    {
                        // The focus article may use up every location, in which case no neighbour
                        // is visited.
                        break;
                    }
                }
                else if (currentArticleIndex > focusIndex)
                {
                    if (!_remainingWindowSize.containsEnabledRightSideWindowLocation())
                    {
                        //Right side is full; only keep going if there is more to fill on the left.
                        final boolean canLookToTheLeft = (leftMostController > 0) && _remainingWindowSize.containsEnabledLeftSideWindowLocation();
                        if (!canLookToTheLeft)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    //Left side is full; only keep going if there is more to fill on the right.
                    final boolean canLookToTheRight = (rightMostController < (articleList.size() - 1)) && _remainingWindowSize.containsEnabledRightSideWindowLocation();
                    if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation()
                        && !canLookToTheRight)
                    {
                        break;
                    }
                }
            }

            //Once we're here, we've iterated over the relevant controllers and updated their window sizes.
            //Go through all controllers that haven't been given any window sizes and disable them.
            for (ArticleViewController controllerToRemove : controllersToDelete)
            {
                // Disabling moves each controller to the unloaded array, so it can be re-enabled
                // later without being rebuilt.
                disableArticleController(controllerToRemove);
            }

            for (ArticleViewController article : controllersNotToDelete)
            {
                // Every controller holding a location is told the update is starting before its
                // distance, scale or estimates change.
                article.onLifecycleUpdateStarting();
            }

            //Before adding any estimates, update the distance from the focus article and
            //reset the scale of the non-focus controllers.
            for (ArticleViewController articleVC : controllersNotToDelete)
            {
                // Distance here is the plain index difference, not the right-binding offset used
                // when the controller was fetched.
                int distanceFromFocusArticle = articleVC.getIndex() - focusIndex;

                articleVC.setDistanceFromFocusArticle(distanceFromFocusArticle, distanceFromFocusArticle == 0);

                if (distanceFromFocusArticle != 0)
                {
                    articleVC.setArticleScaleToDefault();
                }
            }

            //Add the memory estimate of each window location in order; stop at the first one that doesn't fit.
            int firstWindowToFail = -1;
            // Estimates are added in ordinal order, so lower ordinals get memory first.
            for (int windowLocation = 0; windowLocation < WINDOW_LOCATION_LENGTH; windowLocation++)
            {
                ArticleViewController articleViewController = _controllerAtWindowLocation[windowLocation];

                if (articleViewController != null)
                {
                    boolean couldAddWindowLocation = articleViewController.addMemoryEstimate(WindowLocation.values()[windowLocation]);
                    if (!couldAddWindowLocation)
                    {
                        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[windowLocation]);
                        firstWindowToFail = windowLocation;
                        break;
                    }
                }
            }

            // From the failed location on, every held location is set to FAR, the failed one
            // included.
            if (firstWindowToFail != -1)
            {
                for (int i = firstWindowToFail; i < WINDOW_LOCATION_LENGTH; i++)
                {
                    if (_controllerAtWindowLocation[i] != null)
                    {
                        _controllerAtWindowLocation[i].setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
                    }
                }
            }

            // Only locations before the failure get their own lifecycle state; with a failure at
            // ordinal 3, ordinals 0 to 2 get their states and 3 onward stay FAR.
            for (int windowLocation = 0; windowLocation < WINDOW_LOCATION_LENGTH && (firstWindowToFail == -1 || windowLocation < firstWindowToFail); windowLocation++)
            {
                ArticleViewController articleViewController = _controllerAtWindowLocation[windowLocation];

                if (articleViewController != null)
                {
                    WindowLocation location = WindowLocation.values()[windowLocation];
                    articleViewController.setContentLifecycle(location, location.getLifecycleState());
                }
            }

            // The pass is ended before any re-run, so the re-run below is not deferred again.
            _memoryManager.endMemoryPass();

            //The 'needs lifecycle window update' flag records reentrant update requests made
            //while the memory pass was active. Now that we're done, run the update again.
            if (_needsLifecycleWindowUpdate)
            {
                _needsLifecycleWindowUpdate = false;

                // this triggers a 2nd lifecycle windows update,
                // so nothing is done after the call to updateContentLifecycleWindows.

                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                // A re-run happens only if another request arrived during the pass just ended.
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        }
    }

    /**
     * Marks every article from the first to the last visible index as immediately visible,
     * creating or re-enabling controllers as needed, then clears the flag on loaded controllers
     * that were visible last time but left the range. Example: last set {3, 4} and new range 4 to
     * 5 marks 4 and 5, leaves {3} in the old set and hides 3. Indices whose controller is already
     * disabled are skipped.
     */
    private void handleImmediateVisibilityChange(ScrollPosition scrollPosition)
    {
        HashSet<Integer> lastVisibleSet = _lastVisibleWindowSet;
        HashSet<Integer> currentVisibleSet = new HashSet<Integer>();
        for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition.getLastIndex(); i++)
        {
            // isAnchor is passed as true for every visible article here, not only for the focus.
            ArticleViewController controller = getArticleController(_folio.getArticles().get(i), i, i - scrollPosition.getFocusIndex(), true);
            controller.setImmediateVisibility(true);
            lastVisibleSet.remove(i);
            currentVisibleSet.add(i);
        }
        for (int i : lastVisibleSet)
        {
            ArticleViewController controller = _loadedArticleControllers.get(i);
            if (controller != null)
            {
                controller.setImmediateVisibility(false);
            }
        }
        _lastVisibleWindowSet = currentVisibleSet;
    }

    //from interface ScrollListener; called from scrollView when it pans in either direction,
    @Override
    public void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldX, int oldY)
    {
        int leftmostIndex;
        int rightmostIndex;
        int focusIndex;

        // The chunks under the left and right viewport edges give the visible range. Focus stays
        // put while its chunk is still between them and moves to the nearest visible chunk once it
        // leaves: with focus 3 and the viewport over 4 to 5 it becomes 4, and over 1 to 2 it
        // becomes 2.
        leftmostIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        rightmostIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        focusIndex = _folio.getScrollPosition().getFocusIndex();
        if (leftmostIndex >= focusIndex && rightmostIndex > focusIndex)
        {
            // Scrolling to right finger moves, focus shifts right
            focusIndex = leftmostIndex;
        }
        else if (leftmostIndex < focusIndex && rightmostIndex <= focusIndex)
        {
            // Scrolling to left finger moves, focus shifts left
            focusIndex = rightmostIndex;
        }

        ScrollPosition newScrollPosition = new ScrollPosition(scrollX, leftmostIndex, rightmostIndex, focusIndex);
        // This controller is passed as sender, so when the change comes back through the folio's
        // signal the scroll view is not moved again.
        _folio.setScrollPosition(newScrollPosition, this, false);
    }

    public View getView()
    {
        // The drawer layout is the root of the whole folio view hierarchy built here.
        return _drawerLayout;
    }

    /**
     * Stops listening to the folio, cleans up the TOC view and disables all loaded article controllers.
     */
    public void onDestroy()
    {
        // Clearing _folio also makes the activity pause and resume handlers ignore later events.
        if (_folio != null)
        {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        //Tell the TOC view to clean up its resources
        if (_tocView != null)
        {
            _tocView.onDestroy();
        }

        // Iterates over a copy because disableArticleController removes entries from the loaded
        // array.
        final SparseArray<ArticleViewController> loadedArticlesClone = _loadedArticleControllers.clone();

        for (int i = 0; i < loadedArticlesClone.size(); i++)
        {
            final ArticleViewController currentController = loadedArticlesClone.valueAt(i);
            disableArticleController(currentController);
        }

        loadedArticlesClone.clear();

        _analyticsFolioController.notifyOfRemovingFolio();
    }

    private void disableArticleController(ArticleViewController avc)
    {
        // The controller is disabled first; the checks then keep each index in exactly one of the
        // two arrays, throwing if it was not loaded or is already in the unloaded array.
        avc.removeContentAndDisableController();
        int index = avc.getIndex();
        if (_loadedArticleControllers.get(index) == null)
        {
            throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
        }
        _loadedArticleControllers.remove(index);
        if (_unloadedArticleControllers.get(index) != null)
        {
            throw new IllegalStateException("We already created a controller for article with index " + index);
        }
        _unloadedArticleControllers.put(index, avc);
    }

    /**
     * Looks the index up in the loaded array, then the unloaded one, and only then creates a
     * controller, so each index has at most one controller. A new controller's view goes into the
     * scroll view at an unscaled offset of article width times index, such as 3072 for index 3
     * with width 1024, and is left disabled; a reused one is enabled and gets its distance set.
     * The scroll view must already exist.
     */
    private ArticleViewController getArticleController(Article article, int index, int distanceFromFocus, boolean isAnchor)
    {
        ArticleViewController articleController = _loadedArticleControllers.get(index);
        if (articleController == null)
        {
            //Before creating a new ArticleViewController, check to see if one was previously disabled.
            articleController = _unloadedArticleControllers.get(index);

            if (articleController == null)
            {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, article.getId());
                articleController = _controllerFactory.createArticleController(article, index, _context, distanceFromFocus, isAnchor, _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

                // Folio dimensions are read even when filling, where the fill dimension is used
                // instead.
                Dimension dim = _folioViewUtils.getCurrentFolioDimensions(_folio);

                RelativeLayout.LayoutParams layoutParams;
                if (_scaleHtmlArticlesToFill)
                {
                    layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
                    //Unscaled size; the scroll view applies the folio scale.
                    layoutParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
                }
                else
                {
                    layoutParams = new RelativeLayout.LayoutParams(dim.width, dim.height);
                    //Unscaled size; the scroll view applies the folio scale.
                    layoutParams.leftMargin = dim.width * index;

                }

                // The article index doubles as the view id.
                articleController.getView().setId(index);
                _scrollView.addView(articleController.getView(), layoutParams);
                //Note: the new article controller is not enabled here.

                updateFlattenedArticlePosition(articleController, distanceFromFocus);
            }
            else
            {
                _unloadedArticleControllers.remove(index);
                articleController.enableController();
                updateFlattenedArticlePosition(articleController, distanceFromFocus);
                //NOTE: setArticleScaleToDefault is only called from updateContentLifecycleWindows.
                articleController.setDistanceFromFocusArticle(distanceFromFocus, isAnchor);
            }

            _loadedArticleControllers.put(index, articleController);
        }
        else
        {
            // An already loaded controller only has its flattened position refreshed.
            updateFlattenedArticlePosition(articleController, distanceFromFocus);
        }

        return articleController;
    }

    /**
     * Only non-focus articles with horizontal layout are moved: one left of the focus is set to
     * its last boundary and one right of it to its first.
     */
    private void updateFlattenedArticlePosition(ArticleViewController articleController, int distanceFromFocus)
    {
        if (distanceFromFocus != 0)
        {
            Article article = articleController.getArticle();

            if (distanceFromFocus < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
            {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
            }
            else if (distanceFromFocus > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
            {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    private void scrollToCurrentPosition()
    {
        // The focus index times the unscaled article width (as laid out in getArticleController)
        // gives the left edge of the focus article.
        int scrollAmount = (_scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : _folioViewUtils.getCurrentFolioDimensions(_folio)).width * _folio.getScrollPosition().getFocusIndex();
        // Example: width 1024 and focus 4 give 4096, passed in unscaled units.
        _scrollView.scrollToScaledPosition(scrollAmount, 0);
    }
}
