package com.adobe.symp15.content.delegates;

import com.adobe.symp15.content.HtmlAssetView;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.content.overlays.web.WebOverlayView;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for constructing {@link IContentLifecycle} delegates.
 *
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    /**
     * Dagger needs an injectable no-argument constructor; the class holds no state, so one shared
     * instance serves every caller.
     */
    @Inject
    public ContentLifecycleDelegateFactory() { /* Dagger */ }


    /**
     * Constructs a new instance of a delegate for tracking the lifecycleState of the given {@link com.adobe.symp15.content.HtmlAssetView}.
     *
     * @param htmlAssetView The HtmlAssetView instance to be tracked.
     * @param contentType The type of content the HtmlAssetView is hosting.
     * @param signalFactory The {@link com.adobe.symp15.signal.SignalFactory}.
     *
     * @return A new instance of the HtmlAssetLifecycleDelegate.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        // Each call returns a new delegate; none are cached or shared between views.
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }


    /**
     * Constructs a new instance of a delegate for tracking the lifecycle state and for facilitating auto start of the given {@link com.adobe.symp15.content.overlays.web.WebOverlayView}.
     *
     * @param webOverlayView The WebOverlayView whose lifecycle state is to be tracked.
     * @param shouldAutoStart Indicates whether or not the WebOverlayView's associated content should auto start.
     * @param autoStartDelay The delay to be used for auto start activities.
     * @param callbackExecutor The executor passed on to the overlay lifecycle delegate.
     * @param activityLifecycleService The activity lifecycle service.
     * @param signalFactory The {@link com.adobe.symp15.signal.SignalFactory}.
     *
     * @return A new instance of the WebOverlayLifecycleDelegate.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean shouldAutoStart, final int autoStartDelay, final Executor callbackExecutor, final ActivityLifecycleService activityLifecycleService, final SignalFactory signalFactory) {
        // All arguments are passed through unchanged; the overlay delegate keeps its own copies of
        // the auto-start flag and delay.
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, callbackExecutor, activityLifecycleService, signalFactory);
    }
}
