/*
 * Extends the platform WebView so touches on web content are shared between the page and a central
 * gesture detector that drives folio navigation. onTouchEvent filters each event, keeps copies of
 * the down and up events, and hands the event to routeEvent. routeEvent sends it to the central
 * detector or to the WebView's own handling according to the current GestureTarget, which each new
 * down resets to UNKNOWN. On Ice Cream Sandwich MR1, undecided events are cached and later
 * replayed to the central detector unless setDownReturned reports that the page answered.
 * loadContent and unloadContent form a pair: the first loads the URI, subscribes to activity pause
 * and resume signals and marks the content fully ready; the second blanks the page, drops those
 * subscriptions and deactivates the bridge services.
 */
package com.adobe.symp15.webview;

import static com.adobe.symp15.debug.log.DpsLogCategory.JS_BRIDGE;
import static com.adobe.symp15.debug.log.DpsLogCategory.WEBVIEW;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.IScalableContent;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;
import com.adobe.symp15.folioview.gesture.FolioViewGestureListener;
import com.adobe.symp15.folioview.gesture.HasOnDoubleTapListener;
import com.adobe.symp15.folioview.gesture.HasOnGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.folioview.gesture.VisibilityOverrider;
import com.adobe.symp15.jsapi.JsApiMediator;
import com.adobe.symp15.jsapi.ReadingApiMediator;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.UriUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.web.DpsWebChromeClient;
import com.adobe.symp15.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider
{
    /**
     * Tracks the view's on-screen x position while the central detector owns a gesture. offsetXPos
     * is where the view sat at the down, prevXPos is where it sat at the previous move, and
     * direction is which way it last moved. routeEvent reads these to decide whether to hand the
     * gesture back to the WebView.
     */
    private class GestureMotionState
    {
        public GestureMotionState()
        {
        }

        /**
         * Called from resetGestureState on every down. It samples the current screen location into
         * the shared _viewLocation array, so both x fields start equal and direction starts as
         * NONE.
         */
        public void reset()
        {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[X];
            _gestureMotionState.prevXPos = _viewLocation[X];
            direction = Direction.NONE;
        }

        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;
    }

    /**
     * These are filled from the application graph in the constructor, before initViews runs.
     */
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    protected FolioViewGestureListener _centralGestureListener;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    WebViewUtils _webViewUtils;

    /**
     * Horizontal direction of the view's last on-screen move; it stays NONE until a move changes
     * the view's x position.
     */
    private enum Direction
    {
        NONE, LEFT, RIGHT
    }

    // determine if down event has been returned by js
    private volatile boolean _downReturned; // = false automatic

    /**
     * Index of the x coordinate in arrays filled by getLocationOnScreen.
     */
    private static final int X = 0;

    /**
     * Copy of the last down event, obtained in resetGestureState. The previous copy is recycled
     * there, unless a caller has already taken it through retrieveLatestDownEventForConsumption,
     * which nulls this field.
     */
    private MotionEvent _latestDownEvent = null;

    /**
     * Copy of the last up event, set in onTouchEvent and recycled on the next down unless a caller
     * takes it first.
     */
    private MotionEvent _latestUpEvent = null;

    /**
     * Raw screen coordinates of the most recent event passed to routeEvent, exposed through
     * getLatestX and getLatestY.
     */
    private float _latestX;
    private float _latestY;

    protected DpsWebViewGestureListener _localGestureListener = null;

    /**
     * Used without a null check by loadContent, unloadContent and makeVisible, and by
     * onCreateInputConnection on KitKat and later, so it must be assigned before any of them runs.
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    protected final ActivityLifecycleService _activityLifecycleService;

    /**
     * When true, the first load turns on overview mode and a wide viewport so the page is scaled
     * to fit the view.
     */
    protected boolean _scaleContentToFit = true;

    /**
     * When true, the first load clears the background colour and, on ICS MR1 or on KitKat and
     * later, switches the view to a software layer.
     */
    protected boolean _useTransparentBackground = false;

    /**
     * While false, onTouchEvent refuses every touch by returning false.
     */
    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;

    /**
     * Fragment to append to the URI on the next first load. It is taken with getAndSet(null), so
     * each value is used for only one load.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /**
     * Guards the one-time setup in loadContent; unloadContent and forceNextReload clear it.
     */
    protected boolean _hasLoaded = false;

    /**
     * Set by onPageFinished and cleared by unloadContent; touches are refused while it is false.
     */
    protected boolean _loadCompleted = false;

    /** The javascript bridge's mediator, taken off the services when the content unloads. */
    private JsApiMediator _jsApiMediator;

    /**
     * Copies of events seen while the gesture target is undecided on ICS MR1, plus a count of
     * those not yet answered by the page. Both are reset on each down.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    private int _numUnansweredEvents = 0;

    /**
     * Resumes the WebView only for FolioActivity instances, so lifecycle signals from other
     * activities leave it untouched. Both handlers are added on the first load and removed on
     * unload.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
            {
                onResume();
            }
        }
    };

    /**
     * Counterpart of the resume handler; it is registered and removed alongside it.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
            {
                onPause();
            }
        }
    };

    /**
     * Posted 100 ms after an up on ICS MR1. Unless setDownReturned has removed it or the page has
     * answered the down, it feeds every cached event to the central detector, so a page that never
     * answers still lets the folio navigate.
     */
    private Runnable _replayToCentral = new Runnable()
    {
        @Override
        public void run()
        {
            if (!_downReturned)
            {
                for (MotionEvent motionEvent : _motionEventCache)
                {
                    DpsLog.w(WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(motionEvent);
                }
            }
        }
    };

    /**
     * Injection must run before initViews, which uses the injected _webViewUtils. The local
     * gesture listener is created last, after the JavaScript bridge and the clients are installed.
     */
    public DpsAbstractWebView(Context context, String pid, ActivityLifecycleService activityLifecycleService)
    {
        super(context);
        MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;
        initViews(pid);
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    /**
     * Cleared on each down by resetGestureState.
     */
    protected boolean _hasSentDownToWebView = false;

    /**
     * Receiver of the current gesture: UNKNOWN after each down; set to WEBVIEW here when a second
     * pointer lands or the page is found able to scroll; set to CENTRAL when the cached events are
     * handed to the central detector.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Shared scratch array for getLocationOnScreen, written by GestureMotionState.reset and by
     * routeEvent on each move.
     */
    private final int[] _viewLocation = new int[2];

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Toggle the layer type while the soft keyboard is accepting text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState())
        {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null && im.isAcceptingText())
            {
                DpsLog.w(WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                // The view ends on a hardware layer whatever layer type it had before this call.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
        // report an unchanged scroll position to refresh the scroll state
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        // Every event that gets past the checks below is reported as handled, whichever target it
        // goes to.
        boolean returnVal = true;
        // Checked before any state changes, so a refused down leaves the previous gesture state
        // intact.
        if (!_userInteractionEnabled || !_loadCompleted)
        {
            DpsLog.d(WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
            return false;
        }

        final int action = ev.getActionMasked();

        // The flag is set on down and cleared on up or cancel below. A down that arrives while it
        // is still set is declined, so this view does not start a second sequence on top of one
        // still marked active.
        if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)
        {
            return false;
        }
        // A second finger always gives the gesture to the WebView, so multi-touch reaches the
        // page.
        if (action == MotionEvent.ACTION_POINTER_DOWN)
        {
            setGestureTarget(GestureTarget.WEBVIEW);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                // Cancel and restart the touch sequence in the webview.
                MotionEvent clonedEvent = MotionEvent.obtain(_latestDownEvent);
                clonedEvent.setAction(MotionEvent.ACTION_CANCEL);
                // The cancel clears the WebView's current sequence before the stored down restarts
                // it, so the page sees a fresh single down ahead of the second pointer.
                super.onTouchEvent(clonedEvent);
                super.onTouchEvent(_latestDownEvent);
            }
        }

        int[] screenLocation = new int[2];
        // Get the view's absolute position on screen
        getLocationOnScreen(screenLocation);

        // Account for any new down
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Marks the sequence as active and starts fresh state: a new down copy, an UNKNOWN
            // target and an empty cache.
            _centralGestureDetector.setDpsHandlingPointer(true);
            resetGestureState(ev, screenLocation);
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            _centralGestureDetector.setDpsHandlingPointer(false);
            // A copy is kept because the framework may reuse ev after this call returns.
            setLatestUpEvent(MotionEvent.obtain(ev));
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            _centralGestureDetector.setDpsHandlingPointer(false);
        }

        // Javascript can't handle events on Ice Cream Sandwich, so cache touch events
        // until we know if any action has been taken to WebView.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getGestureTarget() == GestureTarget.UNKNOWN)
        {
            // If too many events went unanswered by javascript, hand the gesture to the webview if it can scroll,
            // otherwise send all the cached events to the folio viewer so that folio navigation keeps working.
            if (_numUnansweredEvents > 3)
            {
                // The counter is checked before the current event is counted, so this branch runs
                // on the fifth unanswered event of a sequence, when four copies are cached.
                DpsLog.w(WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
                // dX and dY run from the first cached event to the last. A finger moving left 120
                // px and up 30 px gives dX = 120 and dY = 30, a mainly horizontal move that
                // canWebViewScroll tests against the room left to scroll right.
                int dX = Math
                        .round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
                int dY = Math
                        .round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());

                if (canWebViewScroll(dX, dY))
                {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                else
                {
                    // The folio takes the gesture: every cached event is replayed to the central
                    // detector, oldest first. Later events skip this block because the target is
                    // no longer UNKNOWN.
                    setGestureTarget(GestureTarget.CENTRAL);

                    for (MotionEvent nextEvent : _motionEventCache)
                    {
                        DpsLog.d(WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, nextEvent.getRawX(), nextEvent.getRawY());
                        _centralGestureDetector.onTouchEvent(nextEvent);
                    }
                    // otherwise, cancel any gesture in webview
                    if (_latestDownEvent != null)
                    {
                        // A cancel built from the stored down ends whatever sequence the WebView
                        // has started.
                        MotionEvent clonedEvent = MotionEvent.obtain(_latestDownEvent);
                        clonedEvent.setAction(MotionEvent.ACTION_CANCEL);
                        consumeTouchEvent(clonedEvent);
                    }
                }
            }
            // If no response from Javascript is received within 100 milliseconds, replay to folio viewer.
            else if (ev.getActionMasked() == MotionEvent.ACTION_UP)
            {
                // Only an up schedules the replay; setDownReturned removes it if the page answers
                // in time.
                postDelayed(_replayToCentral, 100);
            }

            // Cache this event so that it can be replayed to the folio viewer later if needed.
            if (!_downReturned)
            {
                _numUnansweredEvents++;
                _motionEventCache.add(MotionEvent.obtain(ev));
            }
        }

        // Recorded before routing, so getLatestX and getLatestY report the screen coordinates of
        // the current event.
        _latestX = ev.getRawX();
        _latestY = ev.getRawY();
        DpsLog.d(WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, ev.getRawX(), ev.getRawY(), _gestureTarget);
        routeEvent(ev);

        return returnVal;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _localGestureListener;
    }

    @Override
    public android.view.View getView()
    {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /**
     * Accepts only hardware or software. Any other value, LAYER_TYPE_NONE included, leaves the
     * layer unchanged and returns false.
     */
    @Override
    public boolean setLayerType(int layerType)
    {
        boolean result = false;
        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE)
        {
            super.setLayerType(layerType, null);
            result = true;
        }

        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        return 0;
    }

    @Override
    public boolean actingVisible()
    {
        return true;
    }

    @Override
    public void setScalingFactor(float scale, float previousScale, Rect contentRect, boolean recalculateZoom)
    {
        // Turn off hardware acceleration for the webview when scaling on ICS.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            // Equal scales, as judged by Float.compare, leave the layer as it is. On other
            // versions the whole call does nothing.
            if (Float.compare(scale, previousScale) != 0)
            {
                if (getLayerType() != View.LAYER_TYPE_SOFTWARE)
                {
                    DpsLog.i(WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        }
    }

    /**
     * Hands the stored down copy to the caller and clears the field, so the next down will not
     * recycle it and no code here recycles it afterwards. Returns null if the copy was already
     * taken.
     */
    public MotionEvent retrieveLatestDownEventForConsumption()
    {
        MotionEvent e = getLatestDownEvent();
        setLatestDownEvent(null);

        return e;
    }

    /**
     * Same hand-over for the up copy. It is null from a down until the next up, and after it has
     * been taken.
     */
    public MotionEvent retrieveLatestUpEventForConsumption()
    {
        MotionEvent e = getLatestUpEvent();
        setLatestUpEvent(null);

        return e;
    }

    public float getLatestX()
    {
        return this._latestX;
    }

    public float getLatestY()
    {
        return this._latestY;
    }

    /**
     * The flag is volatile, so a write from another thread is seen by the UI thread. The pending
     * replay is removed whether the value is true or false.
     */
    public void setDownReturned(boolean isDownReturned)
    {
        this._downReturned = isDownReturned;
        // WebView is able to handle events so remove replay call.
        removeCallbacks(_replayToCentral);
    }

    /**
     * Feeds an event straight to the WebView's own touch handling, bypassing routing and the
     * caching above; a null event is logged and dropped.
     */
    public void consumeTouchEvent(MotionEvent motionEvent)
    {
        if (motionEvent != null)
        {
            super.onTouchEvent(motionEvent);
        }
        else
        {
            DpsLog.e(WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True once the content is scrolled right from its origin; a zero offset reads as not offset.
     */
    public boolean isOffsetX()
    {
        return getScrollX() > 0;
    }

    public boolean isOffsetY()
    {
        return getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled()
    {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget()
    {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget)
    {
        this._gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent()
    {
        return this._latestDownEvent;
    }

    /**
     * These wrappers expose the protected compute* scroll metrics, which canWebViewScroll uses to
     * measure the room left on each axis.
     */
    public int getVerticalScrollExtent()
    {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset()
    {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange()
    {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent()
    {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset()
    {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange()
    {
        return computeHorizontalScrollRange();
    }

    /**
     * Zoom settings are applied on every call; the rest runs only when _hasLoaded is false. The
     * URI is loaded only if UriUtils.isResolvableUri accepts it; otherwise _hasLoaded stays false,
     * yet the return value is still true because the setup block ran. On every path the view is
     * made visible, marked fully ready and, on KitKat and later, given back the layer type it had
     * on entry.
     */
    public boolean loadContent()
    {
        DpsLog.d(WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        boolean hasLoadedNow = false;
        int originalLayerType = getLayerType();

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        if (!_hasLoaded)
        {
            if (_scaleContentToFit)
            {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground)
            {
                setBackgroundColor(0);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);                    
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            if (UriUtils.isResolvableUri(_uri, _networkUtils))
            {
                // The pending anchor is consumed here, so a later reload without a new anchor gets
                // none from this field.
                Uri.Builder uriBuilder = _uri.buildUpon();
                String namedAnchor = _namedAnchor.getAndSet(null);
                uriBuilder.encodedFragment(namedAnchor);
                String uri = uriBuilder.build().toString();
                DpsLog.d(WEBVIEW, "Now loading URL: %s", uri);
                loadUrl(uri);
                _hasLoaded = true;
            }

            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
            hasLoadedNow = true;
        }

        makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setLayerType(originalLayerType, null);
        }

        return hasLoadedNow;
    }

    /**
     * Clearing the flag makes the next loadContent take the full first-load path again and reload
     * the URI; the page on screen is left as it is until then.
     */
    public void forceNextReload()
    {
        DpsLog.d(WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    /**
     * The visibility blocker is added before the page is blanked, and makeVisible removes it on
     * the next load. _jsApiMediator must have been set by setReadingApiEnabled before this runs,
     * since it is used without a check.
     */
    public void unloadContent()
    {
        DpsLog.d(WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _lifecycleDelegate.addVisibilityBlocker(this);

        this.loadUrl("about:blank");
        // Clearing _loadCompleted makes onTouchEvent refuse touches until the next page finishes.
        _hasLoaded = false;
        _loadCompleted = false;

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
        // The closed document gets no more updates; its next page activates the services again.
        _jsApiMediator.deactivateServices();
    }

    /**
     * Opens the view to touches; after a load, onTouchEvent returns false for every event until
     * this has run.
     */
    public void onPageFinished()
    {
        _loadCompleted = true;
    }

    /**
     * Undoes the blocker that unloadContent adds. The unchanged scroll report afterwards refreshes
     * the scroll state, as in onTouchEvent.
     */
    void makeVisible()
    {
        _lifecycleDelegate.removeVisibilityBlocker(this);

        // report an unchanged scroll position to refresh the scroll state
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    /**
     * Runs from the constructor, after injection. On API 16 and later, where the setting exists,
     * file URLs are barred from universal access. The overlay interface wraps this view in a
     * JavascriptEventToViewerGesture together with pid.
     */
    @SuppressLint("NewApi")
    void initViews(String pid)
    {
        _webViewUtils.applyViewerConfig(this);
        if (Build.VERSION.SDK_INT >= 16)
        {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        DpsLog.d(JS_BRIDGE, "Now adding js interface");
        DpsWebViewJavascriptInterface javascriptInterface = new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), pid);
        addJavascriptInterface(javascriptInterface, "_adobedps_native_overlay");

        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }

    private void setLatestDownEvent(MotionEvent ev)
    {
        this._latestDownEvent = ev;
    }

    private MotionEvent getLatestUpEvent()
    {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent event)
    {
        _latestUpEvent = event;
    }

    /**
     * Only a CENTRAL target can change during routing: a move may switch it to WEBVIEW, and the
     * current event then already goes to the WebView. Example: the view sat at x = 0 on the down,
     * the central detector slid it to x = 40, and a move now finds it at x = -10. Direction is
     * LEFT, prev 40 > 0 and -10 <= 0, so if willWebViewScroll agrees, the page takes over.
     */
    private void routeEvent(MotionEvent ev)
    {
        if ((_gestureTarget == GestureTarget.CENTRAL))
        {
            // Used to determine the direction of the sequence.
            // This is a crude approximation which is only taken into account
            // in the case where the webview is scrollable, and the motion has
            // initially taken the scroll from half off-screen to full on-screen.
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                // calculate our own offset position relative to window but
                // based on the location on screen in the event of a split view.
                getLocationOnScreen(_viewLocation);

                if (_viewLocation[X] < _gestureMotionState.prevXPos)
                {
                    _gestureMotionState.direction = Direction.LEFT;
                }
                else if (_viewLocation[X] > _gestureMotionState.prevXPos)
                {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                // The view has moved back past its starting offset, so hand the
                // remaining MotionEvents to the WebView if its content can scroll.
                if (_gestureMotionState.direction == Direction.LEFT &&
                        _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                        _viewLocation[X] <= _gestureMotionState.offsetXPos)
                {
                    if (willWebViewScroll(_gestureMotionState))
                    {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
                else if (_gestureMotionState.direction == Direction.RIGHT &&
                        _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                        _viewLocation[X] >= _gestureMotionState.offsetXPos)
                {
                    if (willWebViewScroll(_gestureMotionState))
                    {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
                // Stored after the checks, so each move is compared with the position at the
                // previous move.
                _gestureMotionState.prevXPos = _viewLocation[X];
            }

            if ((_gestureTarget == GestureTarget.CENTRAL))
            {
                sendToCentral(ev);

                // if the event is up or cancel then pass it to the underlying webview too
                // so that any selections, moves, etc, can be unset right away
                if ((ev.getActionMasked() == MotionEvent.ACTION_UP) || (ev.getActionMasked() == MotionEvent.ACTION_CANCEL))
                {
                    super.onTouchEvent(ev);
                }
            }
            else
            {
                super.onTouchEvent(ev);
            }
        }
        else
        {
            super.onTouchEvent(ev);
        }
    }

    /**
     * Rewrites ev's location in place to its raw screen coordinates before the central detector
     * sees it, so the detector works in screen space whatever this view's offset.
     */
    private void sendToCentral(MotionEvent ev)
    {
        ev.setLocation(ev.getRawX(), ev.getRawY());
        _centralGestureDetector.onTouchEvent(ev);
    }

    /**
     * Picks the dominant axis by the slope |dY/dX|: vertical when it is above 1, horizontal
     * otherwise, so a 45-degree move counts as horizontal. dX = 10 and dY = 30 give a slope of 3;
     * with range 2000, extent 800 and offset 1200 there is no room left below, so the result is
     * false. dX = dY = 0 keeps the slope at 1, takes the horizontal branch and returns false.
     */
    private boolean canWebViewScroll(int dX, int dY)
    {
        boolean canScroll = false;
        float slope = 1.0f;
        if (dX != 0)
        {
            slope = Math.abs((float) dY / dX);
        }
        else if (dY != 0)
        {
            // A zero dX with any vertical motion forces the vertical branch without dividing by
            // zero.
            slope = Float.MAX_VALUE;
        }

        if (slope > 1)
        {
            int vScrollOffset = getVerticalScrollOffset();
            if (dY < 0)
            {
                // move fingers down, scroll up
                canScroll = vScrollOffset > 0;
                if (canScroll)
                {
                    DpsLog.d(WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                }
            }
            else if (dY > 0)
            {
                // move fingers up, scroll down
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();
                int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
                canScroll = availableY > 0;
                if (canScroll)
                {
                    DpsLog.d(WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                }
            }
            else
            {
                DpsLog.e(WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        }
        else
        { // x is the predominant direction
            int hScrollOffset = getHorizontalScrollOffset();
            if (dX < 0)
            {
                // move fingers right, scroll left
                canScroll = hScrollOffset > 0;
                if (canScroll)
                {
                    DpsLog.d(WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
                }
            }
            else if (dX > 0)
            {
                // move fingers left, scroll right
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();
                int availableX = hScrollRange - (hScrollExtent + hScrollOffset);
                canScroll = availableX > 0;
                if (canScroll)
                {
                    DpsLog.d(WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
                }
            }
            else
            {
                DpsLog.e(WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }
        return canScroll;
    }

    /**
     * Recycles the previous up and down copies unless a caller has already taken them, and stores
     * a copy of this down. It then clears the target, the answer flag, the counter and the cache,
     * so each sequence starts undecided.
     */
    private void resetGestureState(MotionEvent ev, int[] screenLocation)
    {
        final MotionEvent prevLatestTap;
        final MotionEvent prevLatestDownTap;

        prevLatestTap = getLatestUpEvent();
        setLatestUpEvent(null);

        if (prevLatestTap != null)
        {
            prevLatestTap.recycle();
        }

        prevLatestDownTap = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(ev));

        if (prevLatestDownTap != null)
        {
            prevLatestDownTap.recycle();
        }

        // report an unchanged scroll position to refresh the scroll state
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        _numUnansweredEvents = 0;

        _motionEventCache.clear();

        _gestureMotionState.reset();
    }

    /**
     * Installs the javascript bridge used by the web content.
     * @param enabled true installs the reading api bridge, false the standard js api bridge
     */
    protected void setReadingApiEnabled(boolean enabled)
    {
        // Either way the mediator is kept in _jsApiMediator for unloadContent, and both choices
        // register under one bridge name.
        if (enabled)
        {
            addJavascriptInterface(_jsApiMediator = new ReadingApiMediator(this), "_adobedps_native_bridge");
        }
        else
        {
            addJavascriptInterface(_jsApiMediator = new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    /**
     * Checks if the webview will scroll given the specified GestureMotionState
     * @param state Supplied GestureMotionState
     * @return True if content could scroll, false otherwise.
     */
    private boolean willWebViewScroll(GestureMotionState state)
    {
        // LEFT compares the view width plus the scroll offset with the horizontal scroll range:
        // width 1000, scrollX 500 and range 2000 give 1500, not 2000, so the result is true. RIGHT
        // is true for any nonzero scrollX, and NONE always gives false.
        boolean willScroll = false;
        int contentWidth = computeHorizontalScrollRange();
        int webviewWidth = getWidth();
        int scrollXPos = getScrollX();

        if (state.direction == Direction.LEFT)
        {
            // can scroll unless already at the right edge of the content
            if (webviewWidth + scrollXPos != contentWidth)
            {
                willScroll = true;
            }
        }
        else if (state.direction == Direction.RIGHT)
        {
            // can scroll unless already at the left edge of the content
            if (scrollXPos != 0)
            {
                willScroll = true;
            }
        }

        return willScroll;
    }
}
