/*
 * Shows a button overlay as an ImageButton whose normal and pressed images come from two bitmaps
 * rendered in the background, and turns finished taps into CLICK events for overlay bindings. The
 * constructor picks the landscape or portrait asset pair and creates one renderer for each asset
 * that is present. It also builds a lifecycle delegate whose near and in-view callbacks call
 * loadAssets, and whose far, outside and exit callbacks call unloadAssets. Once every present
 * asset has a bitmap, updateDrawable installs a StateListDrawable keyed on the pressed state and
 * marks the content fully ready. The pressed state is saved to and restored from an overlay data
 * store, and "selected" match bindings can set it from outside.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayStartTracker;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.AbstractRenderer;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.overlays.binding.IBindableOverlayView;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.ButtonOverlay;
import com.adobe.symp15.foliomodel.IOverlayBinding;
import com.adobe.symp15.foliomodel.MatchOverlayBinding;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.gesture.HasOnDoubleTapListener;
import com.adobe.symp15.folioview.gesture.HasOnGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    /**
     * Carries the CLICK events that dispatchEvent sends when a gesture ends in onUp without being
     * claimed by anything else.
     */
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding. In that case onUp and onSingleTapUp leave
     * the button pressed, so its pressed look stays under the control of handleMatch.
     */
    private final boolean _hasMatchBinding;

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured in onDown. Cancel, scroll, double tap and scale restore it, and it
     * limits start/stop tracking to presses that began unpressed.
     */
    private boolean _isPressedBeforeOnDown = false;

    /**
     * For each state, the renderer is null when its asset is absent. The future is non-null from
     * the render request until unloadAssets, and the bitmap is a counted reference that
     * unloadAssets releases.
     */
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private final Asset _upStateAsset;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    private final Asset _downStateAsset;

    /**
     * Set when rendering finishes while getHandler() is null, so the drawable update waits for
     * onAttachedToWindow. compareAndSet there reads and clears the flag in one step.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    private ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Sum of the estimated bitmap sizes of the assets that are present, computed once in the
     * constructor.
     */
    private final int _memoryEstimate;

    /**
     * Set once the current gesture is claimed by a long press, cancel, scroll, double tap or
     * scale, or once its CLICK has already gone out. It blocks the CLICK in onUp.
     */
    private boolean _gestureHandled;
    /**
     * Copy of the last value passed to setPressed, read back by onWindowFocusChanged.
     */
    private boolean _pressed;

    ButtonOverlayView(
            Article article,
            ButtonOverlay overlay,
            IOverlayDataStore dataStore,
            Context context,
            Orientation orientation,
            OverlayBindingActionService bindingService,
            RendererFactory rendererFactory,
            SignalFactory signalFactory,
            ThreadUtils threadUtils,
            BitmapUtils bitmapUtils) {
        super(context);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // A null bindings list counts as having no match binding; the scan stops at the first
        // match binding it finds.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        // A transparent background, FIT_XY and zero padding make the state bitmap stretch over the
        // whole bounds of the view.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }
        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // Restores the saved pressed state before the lifecycle delegate exists; it is restored
        // again once the delegate is assigned.
        restoreFromDataStore(dataStore);

        // The load hooks run the base callback before loadAssets, which then reads
        // getLoadPriority. The unload hooks release the bitmaps before the base callback, and
        // onExitFar also saves the pressed state.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int visitId, WindowLocation location) {
                super.onNear(visitId, location);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(int visitId, WindowLocation location) {
                unloadAssets();
                super.onFar(visitId, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };

        restoreFromDataStore(dataStore);

        // Example: an up asset of 100x50 and no down asset give getEstimatedBitmapSizeInBytes(100,
        // 50) + 0.
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
                (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Read before setPressed(true) so the earlier state can be restored. A button
                // already pressed through restore or a match binding neither starts nor stops
                // tracking.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding, lifting the finger does not unpress the button;
                // handleMatch decides its pressed state.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                // At most one CLICK is sent per gesture, and only when no other gesture claimed it
                // first.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
                // A cancelled gesture puts the pressed state back to what it was before onDown and
                // blocks the CLICK.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D downFocus) {
                // Any scroll query ends the press and blocks the CLICK, so dragging across the
                // button never clicks it.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };

    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The same listener object serves both single-gesture and double-tap callbacks.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // The start of a pinch is handled like a cancel: the pressed state is restored and no
        // CLICK follows.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        // nop
    }

    /**
     * If all bitmaps are already loaded, this only reports FULL readiness. Otherwise it refreshes
     * each renderer's load priority and starts a render only when no future is pending. That lets
     * onNear and then onInView both call it without rendering twice.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                // A result that arrives after the lifecycle has dropped below NEAR, where
                // unloadAssets has already run, is released at once instead of stored. Otherwise
                // the bitmap is matched to its state by comparing renderer identity.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    result.release();
                } else {
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = result;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = result;
                    }
                    if (allBitmapsAreLoaded()) {
                        // updateDrawable must run on the view's thread, so it is posted through
                        // the handler. Without a handler the update is deferred until the view is
                        // attached.
                        if (getHandler() != null) {
                            post(new Runnable() {
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Cancellations are expected when unloadAssets cancels the futures, so only other
                // failures are logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * An absent asset counts as loaded. With neither asset present this returns true, and
     * loadAssets reports FULL with no image.
     */
    private boolean allBitmapsAreLoaded() {
        boolean bothStatesLoaded = (_downStateAsset == null || _downStateBitmap != null)
                && (_upStateAsset == null || _upStateBitmap != null);
        return bothStatesLoaded;
    }

    private void updateDrawable() {
        // The pressed entry is added before the empty state set because StateListDrawable uses the
        // first matching entry and an empty set matches every state. Without a down bitmap the up
        // image shows while pressed.
        StateListDrawable sld = new StateListDrawable();
        if (_downStateBitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap());
            sld.addState(new int[] { android.R.attr.state_pressed }, drawable);
        }
        if (_upStateBitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap());
            sld.addState(new int[] {}, drawable);
        }

        setImageDrawable(sld);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Returning false leaves the press handling to the listener from getOnGestureListener
        // rather than ImageButton's own touch handling.
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared before the bitmaps are released, so the view stops drawing them
        // first. The futures are set to null so that the next loadAssets starts fresh renders.
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Declines every layer type by returning false, without changing anything.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Only IN_VIEW reports the bitmap estimate; every other state reports 0.
        switch (lifecycleState) {
        case IN_VIEW:
            return _memoryEstimate;
        default:
            return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(final IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(final IOverlayDataStore dataStore) {
        Object retrieveDataForOverlay = dataStore.retrieveDataForOverlay(getData());
        // Stored data that is null or not a Boolean leaves the pressed state unchanged.
        if (retrieveDataForOverlay instanceof Boolean) {
            setPressed((Boolean) retrieveDataForOverlay);
        }
    }

    @Override
    public void handleMatch(final MatchOverlayBinding matchBinding, final boolean matchesToHandle) {
        // Only a "selected" match binding acts: it sets the pressed state and switches to the main
        // thread if needed.
        if (matchBinding.attributeToSet.equals("selected")) {
            postSetPressed(matchesToHandle);
        } // only "selected" is supported
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        // A new Event is built for each dispatch, carrying its type and this view as the source.
        Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService service) {
        // no nothing. ButtonOverlayView has no children.
    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService service) {
        // no nothing. ButtonOverlayView has no children.
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // The base focus handling can change the pressed state. The value cached by setPressed is
        // saved before that call and applied again after it, so a selected button stays pressed.
        boolean iHadCachedMySelfPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(iHadCachedMySelfPressed);
    }

    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        // Keeps _pressed in step with every pressed change made through this method.
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressedForRunnable) {
        // On the main thread the state is set at once; otherwise it is posted to the view's queue.
        if (_threadUtils.isMainThread()) {
            setPressed(pressedForRunnable);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressedForRunnable);
                }
            });
        }
    }
}
