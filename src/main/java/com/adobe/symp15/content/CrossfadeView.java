package com.adobe.symp15.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.UiUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Allows switching between a background and foreground view by fading in the foreground view
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    /**
     * Injected from the application graph during construction, so it is non-null before any
     * lifecycle or ready-state callback can reach the crossfade helpers.
     */
    @Inject ThreadUtils _threadUtils;

    public CrossfadeView(final Context context, final LoadPriority.ContentType contentType,
        final IContent backgroundView, final IContent foregroundView, final IContent viewportView,
        final SignalFactory signalFactory, final int crossfadeDuration) {
        // Injection must follow super() and precede anything that uses _threadUtils; the handlers
        // registered below may fire as soon as they are added.
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        // The foreground view is the only required child; every forwarding method dereferences it
        // without a null check.
        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }
        // setScalingFactor and setViewportWhenScaled cast the viewport view to IScalableContent,
        // so a mismatch fails here rather than later. The background and foreground views are cast
        // too, but are not checked.
        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        this._backgroundView = backgroundView;
        this._foregroundView = foregroundView;
        this._viewportView = viewportView;
        this._crossfadeDuration = crossfadeDuration;

        // Lifecycle events go to the children before super, so the children have moved to their
        // new state by the time this view's own state changes.
        this._lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }

                super.onInView();
            }

            @Override
            public void onNear(final int delay, final WindowLocation orientation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(delay, orientation);
                }
                _foregroundView.getLifecycleDelegate().onNear(delay, orientation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(delay, orientation);
                }

                super.onNear(delay, orientation);
            }

            @Override
            public void onFar(final int delay, final WindowLocation orientation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(delay, orientation);
                }
                _foregroundView.getLifecycleDelegate().onFar(delay, orientation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(delay, orientation);
                }

                // The children's ready states may have changed on the way to far, so this view's
                // combined state is recomputed before super runs.
                updateReadyState();

                super.onFar(delay, orientation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }

                setReadyState(IContentLifecycle.ReadyState.NONE);

                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }

                setReadyState(IContentLifecycle.ReadyState.NONE);

                super.onExitFar();
            }

            // The blocker goes to the viewport and foreground views only. The background view's
            // blocking is driven separately by the foreground visibility handler and the crossfade
            // end.
            @Override
            public boolean addVisibilityBlocker(final Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }

                // Only the foreground view's result is returned; the viewport view's result is
                // ignored.
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            /**
             * Removes the visibility blocker on this and starts the foreground view crossfade after successfully
             * removing the same blocker from the foreground view
             */
            @Override
            public boolean removeVisibilityBlocker(final Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }

                // The crossfade starts only when the foreground view actually held this blocker.
                // Removing a blocker that was never added does not fade.
                final boolean removed = _foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker);

                /**
                 * If successfully removed then crossfade the background and foreground views
                 */
                if (removed) {
                    // Crossfade the views
                    postCrossfadeToForegroundView();
                }

                return removed;
            }
        };

        // This is kept in a field so the handler object stays reachable for as long as this view
        // is.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            /**
             * Updates the ready state of this view whenever the foreground view's ready state changes
             *
             * While the foreground view isn't fully ready, any pending crossfade is cancelled and this is
             * added as a visibility blocker on the foreground view
             *
             * Once the foreground view is at full ready state the visibility blocker is removed, which
             * removes it from the foreground view first and triggers the crossfade
             */
            @Override
            public void onDispatch(final IContent view) {
                // Both NONE and PARTIAL count as not ready. A foreground view that drops back from
                // FULL cancels any running fade and is blocked again.
                if (view.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                }
                else {
                    // Goes through the delegate override above, so a successful removal also posts
                    // the crossfade.
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        this._foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        /**
         * If background view is available then:
         * - Add the background view
         * - Add the background ready handler
         * - Attach a visibility changing listener on the foreground view
         */
        if (_backgroundView != null) {
            // The background view is added first, so it is drawn below the foreground and viewport
            // views.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);

            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                /**
                 * Updates the ready state of this view whenever the background view's ready state changes
                 */
                @Override
                public void onDispatch(final IContent unusedView) {
                    updateReadyState();
                }
            };
            this._backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // Only VISIBLE and INVISIBLE are handled; GONE and any other value leave the
            // background blocker unchanged.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                /**
                 * Add this as a visibility blocker on the background view when the foreground view becomes
                 * visible. During a crossfade, don't add it here; it is added once the fade ends.
                 * Remove this as a visibility blocker when the foreground view becomes hidden so the background
                 * view can be shown again.
                 */
                @Override
                public void onDispatch(final Integer changedTo) {
                    switch (changedTo) {
                        case View.VISIBLE:
                            // While a fade runs, the background must stay visible under the fading
                            // foreground. onAnimationEnd adds the blocker instead.
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }

                            break;
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);

                            break;
                        default:
                    }
                }
            };
            this._foregroundView.getLifecycleDelegate().getChangingVisibilitySignal()
                .add(_foregroundChangingVisibilityHandler);
        }
        else {
            // Assigned here only because the field is final; without a background view there is
            // nothing to hide.
            _foregroundChangingVisibilityHandler = null;
        }

        // The foreground view is added after the background, and the viewport view is added last
        // so it draws on top.
        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);
        if (_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return this._lifecycleDelegate;
    }

    /**
     * While the foreground view isn't FULL, the background view is what is on screen, so it gets
     * the enter event.
     */
    @Override
    public void onImmediateScreenEnter() {
        // Forward this to the background view, if it is an OnImmediateScreenChangeListener and the foreground view
        // isn't ready yet.
        if (this._backgroundView instanceof OnImmediateScreenChangeListener &&
            this._foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener) this._backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Updates the ready status of this view based on the foreground view if available
     * Otherwise the background view
     * Otherwise assumes no ready status
     */
    private void updateReadyState() {
        // The foreground state wins when it is PARTIAL or FULL. A loaded background only lifts
        // NONE to PARTIAL, never to FULL.
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case NONE:
                if (_backgroundView != null &&
                    _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                }
                else {
                    this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
            case PARTIAL:
                this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case FULL:
                this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
        }
    }

    /**
     * Sets the reference bool to true then runs the crossfade on the ui thread, posts it, or defers it until this
     * is attached to a window
     */
    private void postCrossfadeToForegroundView() {
        // The flag is set before any thread hop. This lets a cancel that runs first find it and
        // clear it, and lets the visibility handler see a fade is pending.
        this._crossfadeToForegroundInitiated.set(true);

        if (this._threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        }
        else {
            // Synchronized with onAttachedToWindow so a deferred request can't be lost between the
            // getHandler() check and the attach.
            synchronized (this._needsCrossfadeOnAttach) {
                // A null handler means the view isn't attached, so posting isn't possible; the
                // fade is replayed from onAttachedToWindow.
                if (getHandler() == null) {
                    this._needsCrossfadeOnAttach.set(true);
                }
                else {
                    this._threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }

    private void crossfadeToForegroundView() {
        if (!this._threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // Re-checked on the UI thread because a cancel may have cleared the flag after this was
        // posted.
        if (this._crossfadeToForegroundInitiated.get()) {
            // If the crossfade animation is supposed to run then:
            // - Create an alpha animation from transparent to opaque
            // - When the fade ends, add this as a visibility blocker on the background view so it will be hidden
            // - Set the animation on the foreground view
            if (this._crossfadeDuration > 0) {
                final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(this._crossfadeDuration);
                // Fill-after keeps the foreground opaque once the animation finishes instead of
                // snapping back.
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation unused) {}

                    @Override
                    public void onAnimationRepeat(final Animation unused) {}

                    @Override
                    public void onAnimationEnd(final Animation unused) {
                        if (_backgroundView != null) {
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        // The flag is cleared only after the background is blocked. This keeps the
                        // visibility handler from adding the blocker early during the fade.
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });
                // The start time is set explicitly so the animation begins now rather than waiting
                // for its first draw.
                alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                this._foregroundView.getView().setAnimation(alphaAnimation);
            }
            // Otherwise just reset the crossfade initiated boolean
            else {
                // A zero or negative duration means no animation; the foreground is shown as-is
                // and the background stays unblocked.
                this._crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    private void postCancelCrossfadeToForegroundView() {
        if (this._threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        }
        else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    // When detached, cancelling just drops any deferred crossfade.
                    this._needsCrossfadeOnAttach.set(false);
                }
                else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!this._threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        /**
         * Stops the crossfade animation if a crossfade was initiated
         */
        if (this._crossfadeToForegroundInitiated.getAndSet(false)) {
            this._foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        synchronized (this._needsCrossfadeOnAttach) {
            // getAndSet consumes the request so it replays once per deferral. Attach runs on the
            // UI thread, so the crossfade runs immediately.
            if (this._needsCrossfadeOnAttach.getAndSet(false) && (this._crossfadeDuration >= 0)) {
                postCrossfadeToForegroundView();
            }
        }
    }

    @Override
    public void setScalingFactor(final float scaleFactor, final float viewportViewScale, final Rect viewportRect,
        final boolean force) {
        synchronized (this) {

            // An unchanged scale is skipped unless forced. Exact float comparison means any tiny
            // difference triggers a rescale.
            if (!force && (viewportViewScale == this._viewportViewScale)) {
                return;
            }

            // Written as a negation so NaN is rejected as well as zero and negatives.
            if (!(viewportViewScale > 0.0f)) {
                return;
            }

            this._viewportViewScale = viewportViewScale;

            // The background and foreground get a null rect; only the viewport view receives a
            // viewport rectangle.
            if (this._backgroundView != null) {
                ((IScalableContent) this._backgroundView).setScalingFactor(scaleFactor, viewportViewScale, null,
                    force);
            }

            ((IScalableContent) this._foregroundView).setScalingFactor(scaleFactor, viewportViewScale, null, force);

            if (this._viewportView != null) {
                // The rect is built from the current layout bounds, so it is stale until this view
                // has been laid out.
                this._viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                // The shared _viewportRect is overwritten on each call; holding the monitor keeps
                // concurrent scale and viewport calls from interleaving.
                UiUtils.setChildViewportRectRelativeToParentViewportRect(this._viewPositionRect, viewportRect,
                    this._viewportRect);
                ((IScalableContent) this._viewportView).setScalingFactor(scaleFactor, viewportViewScale,
                    this._viewportRect, force);
            }

            // Since the ScalableContent may change the layout of the underlying view
            // with onLayout a call to requestLayout is required to scale
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean force) {
        synchronized (this) {
            if (this._viewportView != null) {
                this._viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(this._viewPositionRect, viewportRect,
                    this._viewportRect);
                ((IScalableContent) this._viewportView).setViewportWhenScaled(this._viewportRect, force);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Layer type changes are ignored
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        // Get the foreground view memory estimate
        int estimatedMemoryAmount = this._foregroundView.getMemoryEstimate(state);

        // Add the background view if available
        if (this._backgroundView != null) {
            estimatedMemoryAmount += this._backgroundView.getMemoryEstimate(state);
        }

        // Add the viewport view if available
        if (this._viewportView != null) {
            estimatedMemoryAmount += this._viewportView.getMemoryEstimate(state);
        }

        return estimatedMemoryAmount;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size is taken regardless of mode. An UNSPECIFIED spec can yield 0.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);

            // AT_MOST lets children be smaller, but onLayout still stretches every non-GONE child
            // to the full bounds.
            final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final int width = getWidth();
        final int height = getHeight();
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // All children are stacked at the same full-size bounds, which the crossfade
                // relies on.
                child.layout(0, 0, width, height);
            }
        }
    }

    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final IContent _viewportView;

    private float _viewportViewScale = 1.0f;
    private final Rect _viewPositionRect = new Rect();
    private final Rect _viewportRect = new Rect();

    private final Signal.Handler<IContent> _foregroundReadyHandler;
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

    private final int _crossfadeDuration;
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };
}
