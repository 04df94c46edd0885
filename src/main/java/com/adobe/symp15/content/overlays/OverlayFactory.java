/*
 * Turns folio overlay models into overlay views, choosing the view class from the overlay's
 * runtime type and handing each view the injected services it needs plus the page orientation.
 * Image overlays may be built from up to three layered image views joined by a crossfade view.
 * Hyperlink overlays become a synthetic ButtonOverlay whose click binding opens the link, and are
 * rendered as buttons. Multi-state overlays receive this factory back so they can build their
 * states through createStateView. The class also supplies the remote view and builder used for
 * audio notifications.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.AbstractRenderer;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.content.overlays.web.WebOverlayView;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.AudioOverlay;
import com.adobe.symp15.foliomodel.ButtonOverlay;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HyperlinkOverlay;
import com.adobe.symp15.foliomodel.ImageOverlay;
import com.adobe.symp15.foliomodel.ImagePanOverlay;
import com.adobe.symp15.foliomodel.ImageSequenceOverlay;
import com.adobe.symp15.foliomodel.MultiStateOverlay;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OpenLinkAction;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.foliomodel.ScrollableFrameOverlay;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.foliomodel.WebviewOverlay;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.model.VideoOverlayViewModel;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.MediaUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory
{
	/**
	 * Filled in by the injection adapter after the constructor returns, so none of these may be
	 * used from the constructor. The factory methods need a fully injected instance.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewModel _folioViewModel;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject OverlayBindingActionService _bindingService;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;
	
	
	public OverlayFactory()
	{
		super();
	}
	
	
	/**
	 * The instanceof checks are tried in order and the first match wins, so a model that passes
	 * two checks gets the earlier branch. An unrecognised overlay type returns null, and the image
	 * and hyperlink branches can also return null, so callers must handle a null view.
	 */
	public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore ancestorDataStore, Orientation page)
	{
		if (overlay instanceof ImageOverlay)
		{
			return contentForImageOverlay(context, article, (ImageOverlay)overlay, page);
		}
		if (overlay instanceof HyperlinkOverlay)
		{
			return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, ancestorDataStore, page);
		}
		if (overlay instanceof MultiStateOverlay)
		{
			return contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, ancestorDataStore, page);
		}
		if (overlay instanceof ButtonOverlay)
		{
			return contentForButtonOverlay(context, article, (ButtonOverlay)overlay, ancestorDataStore, page);
		}
		if (overlay instanceof WebviewOverlay)
		{
			return new WebOverlayView(context, article, (WebviewOverlay)overlay, ancestorDataStore, _activityLifecycleService, _signalFactory);
		}
		if (overlay instanceof VideoOverlay)
		{
			// Video views are built from the view model that FolioViewModel holds for this
			// overlay, not from the raw model. getOverlay must return a VideoOverlayViewModel
			// here, or the cast throws ClassCastException.
			return new VideoOverlayView(context, article, (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article), page, _bindingService, _activityLifecycleService, _signalFactory);
		}
		if (overlay instanceof ScrollableFrameOverlay)
		{
			return new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, page, _signalFactory);
		}
		if (overlay instanceof ImageSequenceOverlay)
		{
			return new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, page, _bitmapUtils, _activityLifecycleService);
		}
		if(overlay instanceof ImagePanOverlay)
		{
			return new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, page, _signalFactory);
		}
		if(overlay instanceof AudioOverlay)
		{
		    return new AudioOverlayView(context, article, (AudioOverlay)overlay, page, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory); 
		}
		
		return null;
	}
	
	
	private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation page)
	{
		Asset contentAsset;
		Asset thumbnailAsset;
		
		// Any orientation other than PORTRAIT, including null, selects the landscape assets.
		if (page == Orientation.PORTRAIT)
		{
			contentAsset = overlay.portraitAsset;
			thumbnailAsset = overlay.portraitPdfThumbnail;
		}
		else
		{
			contentAsset = overlay.landscapeAsset;
			thumbnailAsset = overlay.landscapePdfThumbnail;
		}
		
		// A missing content asset makes the whole overlay null, even when a thumbnail asset exists
		// for that orientation.
		if (contentAsset == null)
		{
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", page);
			return null;
		}
		
		// PDF content loads synchronously and every other asset type asynchronously. The same flag
		// goes to every layer built below.
		final boolean async = !(contentAsset instanceof PdfAsset);
		
		ImageOverlayView thumbnailOverlay = null;
		ImageOverlayView contentOverlay = null;
		ImageOverlayView viewportOverlay = null;
 		
		if (thumbnailAsset != null)
		{
			AbstractRenderer thumbnailRenderer;
			// For PDF content the thumbnail layer gets a renderer for the thumbnail asset itself.
			// Otherwise it is given a renderer built for the content asset, while the view still
			// receives thumbnailAsset.
			if (contentAsset instanceof PdfAsset)
			{
				thumbnailRenderer = _rendererFactory.rendererForAsset(article, thumbnailAsset);
			}
			else
			{
				thumbnailRenderer = _rendererFactory.rendererForAsset(article, contentAsset);
			}
			thumbnailOverlay = new ImageOverlayView(context, article, overlay, thumbnailAsset, page, thumbnailRenderer, LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, async);
		}
		
		AbstractRenderer contentRenderer;
		if (contentAsset instanceof PdfAsset)
		{
			// PDF content uses the PDF renderer path. The viewport layer below asks for a second
			// PDF renderer on the same asset, and only the last flag differs between the two.
			contentRenderer = _rendererFactory.rendererForPdfAsset(article, (PdfAsset)contentAsset, true, false);
		}
		else
		{
			contentRenderer = _rendererFactory.rendererForAsset(article, contentAsset);
		}
		
		contentOverlay = new ImageOverlayView(context, article, overlay, contentAsset, page, contentRenderer, LoadPriority.ContentType.OVERLAY, _signalFactory, async);
		
		if (contentAsset instanceof PdfAsset)
		{
			contentRenderer = _rendererFactory.rendererForPdfAsset(article, (PdfAsset)contentAsset, true, true);
			viewportOverlay = new ImageOverlayView(context, article, overlay, contentAsset, page, contentRenderer, LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, async);
		}
		
		// How the view is composed: a raster asset without a thumbnail returns the bare content
		// view; with a thumbnail it becomes a crossfade of thumbnail and content, with a null
		// viewport. A PDF asset always has a viewport layer, so it is always wrapped, with or
		// without a thumbnail.
		IOverlayView result = contentOverlay;
		if (viewportOverlay != null || thumbnailOverlay != null)
		{
			result = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailOverlay, contentOverlay, viewportOverlay, _signalFactory, article, overlay, -1);
		}
		
		// The automation description is set on the outermost view, which is the crossfade wrapper
		// whenever one was built.
		if (overlay.contentDescriptionForAutomation != null)
		{
			result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
		}
		
		return result;
	}
	
	
	/**
	 * Returns null when the current orientation has no bounds; the other orientation's bounds are
	 * not used as a fallback.
	 */
	private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore ancestorDataStore, Orientation page)
	{
		final Rect bounds;
		if (page == Orientation.PORTRAIT)
		{
			bounds = overlay.portraitBounds;
		}
		else
		{
			bounds = overlay.landscapeBounds;
		}
		
		if (bounds == null)
		{
			return null;
		}
		
		// The synthetic button keeps the hyperlink's id and both orientations' bounds, so the
		// button view sees the same geometry as the hyperlink.
		ButtonOverlay bo = new ButtonOverlay(overlay.id);
		bo.portraitBounds = overlay.portraitBounds;
		bo.landscapeBounds = overlay.landscapeBounds;
		bo.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
		
		OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
		binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
		bo.bindings.add(binding);
		
		if (overlay.upStateAssetUri != null)
		{
			// One RasterAsset serves both orientations and is sized from the current orientation's
			// bounds; for example, bounds 100 wide and 40 high give Dimension(100, 40) for
			// portrait and landscape alike.
			bo.portraitNormalAsset = bo.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
		}
		if (overlay.downStateAssetUri != null)
		{
			bo.portraitDownAsset = bo.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
		}
		
		ButtonOverlayView buttonOverlayView = contentForButtonOverlay(context, article, bo, ancestorDataStore, page);
		// contentForButtonOverlay always constructs a new view, so this dereference never sees
		// null. The button view's tracker has its own tracking switched off.
		buttonOverlayView.getTracker().setOwnTrackingEnabled(false);
		
		return buttonOverlayView;
	}
	
	
	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore ancestorDataStore, Orientation page)
	{
		return new ButtonOverlayView(article, overlay, ancestorDataStore, context, page, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}
	
	
	private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore ancestorDataStore, Orientation page)
	{
		// The factory passes itself so the multi-state view can later call createStateView. A
		// fresh PlaySlideshowTaskFactory is created for each multi-state overlay.
		return new MultiStateOverlayView(article, overlay, ancestorDataStore, context, page, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
	}
	
	
	/**
	 * Package-private, reached through the factory reference that contentForContainerOverlay hands
	 * to MultiStateOverlayView. It passes the factory on again so each state can build its own
	 * child overlays.
	 */
	StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation page, OverlayTracker overlayTracker)
	{
		return new StateView(context, article, state, dataStore, page, this, _folioViewUtils, _threadUtils, overlayTracker, _signalFactory);
	}

	RemoteViews getViewForAudioNotification()
	{
	    // Takes the package name from the application context, not from any caller's context, and
	    // inflates the collapsed active-state layout. A new RemoteViews is built on every call.
	    RemoteViews remoteViews = new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.notification_collapsed_active_state);
	    return remoteViews;
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context appContext)
	{
	    // Each call returns a new, unconfigured builder for the given context.
	    return new NotificationCompat.Builder(appContext);
	}
}
