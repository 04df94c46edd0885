/*
 * Shows one HTML asset in a web view. The constructor rejects a missing asset or size, records the
 * asset URI and display flags, and builds a lifecycle delegate through the injected factory. It
 * then at once registers the view itself as a visibility blocker on that delegate.
 * navToNamedAnchor jumps to an in-page anchor by running script on the UI thread. An optional
 * analytics tracker gets a single content-height report from invalidate and a page-viewed mark on
 * each scroll, until it is detached.
 */
package com.adobe.symp15.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.adobe.symp15.analytics.AnalyticsFolioController;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

/**
 * Web view that displays an HTML asset
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * Constructs an HtmlAssetView object to navigate to named anchor
     *
     */
    public HtmlAssetView(final Context context, final Asset htmlAsset, final LoadPriority.ContentType contentType,
        final String namedAnchor, final boolean allowUserToolsForText, final SignalFactory signalFactory,
        final ActivityLifecycleService lifecycleService) {
        super(context, "HTMLArticle", lifecycleService);

        // Both checks run before any field is assigned, so a rejected asset leaves no partly set
        // view.
        if (htmlAsset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        else if (htmlAsset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        this._asset = htmlAsset;
        this._contentType = contentType;
        this._namedAnchor.set(namedAnchor);

        this._uri = this._asset.uri;
        this._scaleContentToFit = true;
        this._useTransparentBackground = false;
        this._userInteractionEnabled = true;

        // The injected factory must already be set here, because this constructor never injects it
        // itself.
        this._lifecycleDelegate =
            this._contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, this._contentType,
                signalFactory);
        // Until something removes this blocker, the delegate keeps the content hidden.
        this._lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(allowUserToolsForText);
    }

    /**
     * Provided to implement {@link IScalableContent}; this method does nothing.
     */
    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean force) {
        // Does nothing currently
    }

    /**
     * Triggers the WebView to navigate to a named anchor.
     *
     * @param namedAnchor NamedAnchor to trigger navigation to
     */
    @SuppressLint("NewApi")
    public void navToNamedAnchor(final String namedAnchor) {
        if (!this._threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // The anchor is quoted as a JavaScript string literal so it can't break out of the script
        final String url = "window.location.hash=" + JSONObject.quote(String.valueOf(namedAnchor)) + ";";
        // evaluateJavascript exists only from KitKat on, so older versions load a javascript: URL
        // instead. For example, anchor "intro" becomes window.location.hash="intro";, and a null
        // anchor becomes the literal text "null".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:" + url);
        }
        else {
            // A null callback discards the script's result.
            evaluateJavascript(url, null);
        }
    }

    public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker,
        final boolean notifyContentHeightChanges) {
        this._analyticsContentTracker = analyticsContentTracker;
        this._shouldNotifyContentHeightChanges = notifyContentHeightChanges;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // The report is one-shot: the flag is cleared only after both heights are positive. If the
        // content height is still 0 during loading, a later invalidate tries again.
        if (this._analyticsContentTracker != null && this._shouldNotifyContentHeightChanges) {
            final int contentHeight = getContentHeight();
            // Holds the view's pixel height, not a scale factor. For example, content height 3000
            // with view height 1000 is passed as (3000, 1000).
            final int scale = getHeight();
            if (contentHeight > 0 && scale > 0) {
                this._shouldNotifyContentHeightChanges = false;
                this._analyticsContentTracker.htmlContentHeightUpdated(contentHeight, scale);
            }
        }
    }

    @Override
    public void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (this._analyticsContentTracker != null) {
            // Called on every scroll with the new top offset, with no one-shot limit.
            this._analyticsContentTracker.markPageViewedForHtmlContent(top);
        }
    }

    /**
     * Clearing both fields stops invalidate and onScrollChanged from reporting anything further.
     */
    public void detachAnalyticsContentTracker() {
        this._analyticsContentTracker = null;
        this._shouldNotifyContentHeightChanges = false;
    }

    private boolean _shouldNotifyContentHeightChanges;
    private AnalyticsFolioController _analyticsContentTracker;

    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;
}
