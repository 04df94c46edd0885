package com.adobe.symp15.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.IScalableContent;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.symp15.content.overlays.IOverlayDataStore;
import com.adobe.symp15.content.overlays.IOverlayView;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.WebviewOverlay;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Used for displaying a webview overlay on a folio page
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
	/**
	 * Creates a new web content view, including an OS webView
	 * @param context - activity that this view is associated with
	 * @param article - current article model
	 * @param overlayModel - the web overlay model associated with this web view
	 * @param dataStore - not used
	 * @param activityLifecycleService - lifecycle service to attach the view to
	 * @param conditionFactory - strategy factory to create conditions regarding source visibility
	 */
	@SuppressWarnings("boxing")
	public WebOverlayView(Context context, Article article, WebviewOverlay overlayModel, IOverlayDataStore dataStore, ActivityLifecycleService activityLifecycleService, SignalFactory conditionFactory)
	{
		super(context, overlayModel.id, activityLifecycleService);

		_tracker = new OverlayTracker(overlayModel, article, OverlayType.WEBVIEW);
		_overlay = overlayModel;
		_article = article;

		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;

		//Add the content description to the WebView
		if (_overlay.contentDescriptionForAutomation != null)
			setContentDescription(_overlay.contentDescriptionForAutomation);

		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlayModel.autoStart, overlayModel.autoStartDelay, _backgroundExecutor, activityLifecycleService, conditionFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);
		setReadingApiEnabled(_overlay.isTrustedContent);

		//pivot point (scaling and translation) should be top-left, not center
		setPivotX(0);
		setPivotY(0);
	}

	public WebviewOverlay getFolioOverlay()
	{
		return _overlay;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public void unloadContent()
	{
		super.unloadContent();
		// Tracking is stopped after the base class has unloaded the content.
		_tracker.trackStop();
	}

	/**
	 * Returns the overlay model for reading overlay view
	 */
	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	/**
	 * Scrolling is ignored while a scale gesture is in progress.
	 *
	 * @param x pixels to scroll right
	 * @param y pixels to scroll down
	 */
	@Override
	public void scrollBy(int x, int y)
	{
		if (!_centralGestureDetector.isScaling())
		{
			//call through to default implementation
			super.scrollBy(x, y);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		if (!_centralGestureDetector.isScaling())
		{
			//call through to default implementation
			super.scrollTo(x, y);
		}
	}

	@Override
	public void setViewportWhenScaled(Rect scaledViewport, boolean animate)
	{
		// unused
	}

	@Override
	public void setScalingFactor(float currentArticleScalingFactor, float targetArticleScalingFactor, Rect viewport, boolean animate)
	{
		super.setScalingFactor(currentArticleScalingFactor, targetArticleScalingFactor, viewport, animate);

		// keep scaling routine local to this class

		//remember old scaling factor
		final float oldScalingFactor = _localScalingFactor;

		//set local scaling factor
		_localScalingFactor = targetArticleScalingFactor / currentArticleScalingFactor;

		//check if the scaling factor has changed
		if (Float.compare(_localScalingFactor, oldScalingFactor) != 0)
		{
			//apply scaling/resizing
			setScaleX(_localScalingFactor);
			setScaleY(_localScalingFactor);
			if (getLayoutParams() != null)
			{
				// The original size is read once, from the first layout params whose value is 1 or
				// more; until then it is re-read on every call.
				if (_origHeight < 1)
					_origHeight = getLayoutParams().height;
				if (_origWidth < 1)
					_origWidth = getLayoutParams().width;

				// The view is scaled by the local factor but laid out at the original size divided
				// by it, so its on-screen footprint stays at the original size. Example: factor 2
				// and original height 300 give layout height 150, drawn at 300.
				getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}

	private int _origHeight;
	private int _origWidth;
	private float _localScalingFactor;
	/**
	 * Read in the constructor, so it has to be injected before the lifecycle delegate is created
	 * there.
	 */
	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	private final OverlayTracker _tracker;
	private final WebviewOverlay _overlay;
	private final Article _article;
}
