/*
 * Turns app, folio, download, purchase, overlay and video actions into TrackEvents, and passes
 * each one through dispatch. Events are built in layers. createTrackEvent fills in the app, device
 * and network context, createFolioTrackEvent adds the folio and article held in fields, and the
 * overlay, download and purchase builders add their own values on top. setFolio and
 * setArticleInformation fill those folio fields, so they must be called before folio events can
 * carry folio context. Activity starts and stops arrive through lifecycle callbacks registered in
 * the constructor. Overlay starts are stored in the overlay monitor, and later stops and video
 * milestones are built from them. The tracking methods are synchronized on the instance, which
 * guards the shared fields.
 */
package com.adobe.symp15.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ConfigurationUtils;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.NetworkType;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.PreferencesService;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds one TrackEvent per tracked action from the current folio and article, routes overlay and
 * activity events through their monitors, and hands every event to the OmnitureTracker while the
 * user has opted in to usage statistics (pref_usage_stats_setting_key, asked by
 * TrackerServiceUtils). Events built while opted out are dropped.
 */
@Singleton
public class TrackerService
{
	private final MainApplication _app;
	private final PreferencesService _preferencesService;
	private final SettingsService _settingsService;
	private final DeviceUtils _deviceUtils;
	private final NetworkUtils _networkUtils;
	private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
	private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
	private final OmnitureTracker _omnitureTracker;
	/**
	 * Created once in the constructor and fed by _preferenceListener; callers only see it as a
	 * Signal, through getTrackerEnabledSignal.
	 */
	private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;

	// Current folio, from setFolio
	private String _folioId = null;
	/**
	 * Reported as folioName on folio events, not in a separate issue field.
	 */
	private String _issueId = null;
	private PurchaseType _purchaseType = null;
	private String _subscriberId = null;
	private String _subscriberType = null;
	/**
	 * Lets createFolioTrackEvent turn the device orientation into one that fits the folio.
	 */
	private SupportedOrientations _supportedOrientations = null;

	// Current article and screen; -1 while none is known
	private String _articleTitle = null;
	/**
	 * Chooses FOLIO_AD_VIEW over FOLIO_CONTENT_VIEW, and adds the article title as adTitle on
	 * folio events.
	 */
	private boolean _isAdvertisement = false;
	/**
	 * A value of -1 keeps the stack id and titles off folio events; createOverlayTrackEvent
	 * compares an overlay's stackIndex with it to decide whether the article titles apply.
	 */
	private int _stackIndex = -1;
	private LayoutType _layoutType = null;
	/**
	 * Both setters reset it to -1, so a screen id is reported only after trackFolioContentView has
	 * been called for the current article.
	 */
	private int _screenIndex = -1;

	/**
	 * Written under the lock on each activity stop, and read by
	 * isFolioActivityRecreatedDueToChangingConfiguration.
	 */
	private boolean _isLastStopDueToChangingConfiguration = false;

	// Kept in fields: the monitors, the preferences and the signal hold their handlers weakly or
	// not at all otherwise.
	private final Signal.Handler<TrackEvent> _dispatchHandler = new Signal.Handler<TrackEvent>()
	{
		@Override
		public void onDispatch(TrackEvent trackEvent)
		{
			// The monitors call back here with the events they build, so those events pass the
			// same opt-in check as the events dispatched directly.
			dispatch(trackEvent);
		}
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Only a change to the opt-in key is signalled, and the value sent is read back
			// through getTrackerEnabled, so it uses the same default as every other read.
			if (_app.getString(R.string.pref_usage_stats_setting_key).equals(key))
			{
				_trackerEnabledSignal.dispatch(getTrackerEnabled());
			}
		}
	};

	@Inject
	public TrackerService(MainApplication app, SignalFactory signalFactory, PreferencesService preferencesService, SettingsService settingsService,
			DeviceUtils deviceUtils, NetworkUtils networkUtils, AnalyticsAppStartCloseMonitor appStartCloseMonitor,
			AnalyticsOverlayTrackingMonitor overlayTrackingMonitor, OmnitureTracker omnitureTracker)
	{
		_app = app;
		_preferencesService = preferencesService;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_appStartCloseMonitor = appStartCloseMonitor;
		_overlayTrackingMonitor = overlayTrackingMonitor;
		_omnitureTracker = omnitureTracker;
		// Created before the preference listener is registered, because that listener dispatches
		// to it.
		_trackerEnabledSignal = signalFactory.createSignal();

		_appStartCloseMonitor.initWithHandler(_dispatchHandler);
		// Must run before any other monitor call: AnalyticsOverlayTrackingMonitor builds its
		// per-kind monitors only in initWithHandler, and its other methods use them without a null
		// check.
		_overlayTrackingMonitor.initWithHandler(_dispatchHandler);
		_preferencesService.registerOnChangedListener(_preferenceListener);

		// Registered on the application, so the start and stop of every activity are tracked
		// without each activity reporting itself.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
				// Only start and stop are tracked; the other callbacks are left empty.
				trackActivityStarted(activity);
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
				trackActivityStopped(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}
		});
	}

	// ######################  OPT-IN

	/**
	 * True only once the user has allowed usage statistics.
	 */
	public boolean getTrackerEnabled()
	{
		// The false default keeps events dropped until the user has chosen. NativeLibraryFragment
		// reads the same key without a default, so that null tells it no choice has been made yet.
		return _preferencesService.getBoolean(R.string.pref_usage_stats_setting_key, false);
	}

	/**
	 * Dispatched with the new value whenever the user's choice changes.
	 */
	public Signal<Boolean> getTrackerEnabledSignal()
	{
		return _trackerEnabledSignal;
	}

	// ######################  ACTIVITIES

	/**
	 * Whether the last activity to stop did so for a configuration change (it is being recreated).
	 */
	public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration()
	{
		// Synchronized together with trackActivityStopped, so a reader sees the value written by
		// the most recent stop.
		return _isLastStopDueToChangingConfiguration;
	}

	private synchronized void trackActivityStarted(Activity activity)
	{
		TrackEvent trackEvent = createTrackEvent(TrackEventType.ACTIVITY_START);
		trackEvent.activity = activity;
		trackEvent.activityClassName = activity.getClass().getName();
		// Not dispatched here: the event goes only to the start/close monitor, which was given
		// _dispatchHandler for anything it reports.
		_appStartCloseMonitor.monitorActivityStarted(trackEvent);
	}

	private synchronized void trackActivityStopped(Activity activity)
	{
		TrackEvent trackEvent = createTrackEvent(TrackEventType.ACTIVITY_STOP);
		trackEvent.activity = activity;
		trackEvent.activityClassName = activity.getClass().getName();
		trackEvent.isChangingConfigurations = activity.isChangingConfigurations();
		// Recorded in both the event and the field before either monitor sees the event.
		_isLastStopDueToChangingConfiguration = trackEvent.isChangingConfigurations;

		// Overlays shown by the activity stop with it, before a possible app close.
		_overlayTrackingMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_appStartCloseMonitor.monitorActivityStopped(trackEvent);
	}

	// ######################  FOLIO CONTENT

	public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType,
			SupportedOrientations supportedOrientations)
	{
		_folioId = folioId;
		_issueId = issueId;
		_purchaseType = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_supportedOrientations = supportedOrientations;

		// Switching folio clears the article and screen too, so no event carries the previous
		// folio's article.
		_articleTitle = null;
		_isAdvertisement = false;
		_stackIndex = -1;
		_layoutType = null;
		_screenIndex = -1;
	}

	public synchronized void setArticleInformation(String title, boolean isAdvertisement, int stackIndex, LayoutType layoutType)
	{
		_articleTitle = title;
		_isAdvertisement = isAdvertisement;
		_stackIndex = stackIndex;
		_layoutType = layoutType;
		// The screen resets with each article; trackFolioContentView sets it again.
		_screenIndex = -1;
	}

	public synchronized void trackFolioContentView(int screenIndex)
	{
		// Stored before the event is built so that createFolioTrackEvent reports this screen. It
		// is kept for later events such as article end and overlays started at the current
		// position.
		_screenIndex = screenIndex;
		dispatch(createFolioTrackEvent(_isAdvertisement ? TrackEventType.FOLIO_AD_VIEW : TrackEventType.FOLIO_CONTENT_VIEW));
	}

	public synchronized void trackFolioEndOfArticleReached()
	{
		// Uses whichever article and screen were last set; if none is set, the event carries folio
		// values only.
		dispatch(createFolioTrackEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED));
	}

	// ######################  DOWNLOADS

	public synchronized void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType)
	{
		TrackEvent trackEvent = createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType, subscriberId, subscriberType);
		// Only a download start is marked as user-started.
		trackEvent.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
		dispatch(trackEvent);
	}

	public synchronized void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType)
	{
		dispatch(createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType, subscriberId, subscriberType));
	}

	public synchronized void trackFolioDownloadResume(String folioId)
	{
		// A resume carries only the folio id; issue, purchase type and subscriber values stay
		// null.
		dispatch(createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME, folioId, null, null, null, null));
	}

	public synchronized void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType)
	{
		TrackEvent trackEvent = createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
		trackEvent.errorType = errorType;
		dispatch(trackEvent);
	}

	public synchronized void trackFolioDownloadCancelled(Folio folio)
	{
		dispatch(createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio));
	}

	public synchronized void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType)
	{
		TrackEvent trackEvent = createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
		trackEvent.errorType = errorType;
		dispatch(trackEvent);
	}

	public synchronized void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState downloadState)
	{
		TrackEvent trackEvent = createDownloadTrackEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
		trackEvent.downloadState = downloadState;
		dispatch(trackEvent);
	}

	// ######################  PURCHASES AND CUSTOM EVENTS

	public synchronized void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String issueId,
			String price, String priceAmountMicros, String priceCurrencyCode)
	{
		dispatch(createPurchaseTrackEvent(eventType, purchaseType, productId, folioId, issueId, price, priceAmountMicros, priceCurrencyCode));
	}

	public synchronized void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String folioManifestId, String price, String priceAmountMicros, String priceCurrencyCode, String screenId, String stackId,
			String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7,
			String custom8, String custom9, String custom10)
	{
		// folioManifestId takes the place where trackFolioPurchase takes issueId, so it is
		// reported as folioName.
		TrackEvent trackEvent = createPurchaseTrackEvent(eventType, purchaseType, productId, folioId, folioManifestId, price, priceAmountMicros,
				priceCurrencyCode);
		// Screen and stack come only from the caller, because the purchase builder starts from
		// createTrackEvent and sets neither.
		setScreenAndCustomValues(trackEvent, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8,
				custom9, custom10);
		dispatch(trackEvent);
	}

	public synchronized void trackCustom(TrackEventType eventType, String productId, String folioManifestId, String purchasePrice, String screenId,
			String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10)
	{
		// Built without folio context: the caller's manifest id becomes folioName, and
		// purchasePrice is stored as given, with no currency code.
		TrackEvent trackEvent = createTrackEvent(eventType);
		trackEvent.productId = productId;
		trackEvent.folioName = folioManifestId;
		trackEvent.price = purchasePrice;
		setScreenAndCustomValues(trackEvent, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8,
				custom9, custom10);
		dispatch(trackEvent);
	}

	// ######################  OVERLAYS

	/**
	 * An overlay came into view. No event is reported for a view alone; its start and stop are.
	 */
	public synchronized void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex)
	{
		// Only logged; no event is built or dispatched.
		DpsLog.d(DpsLogCategory.ANALYTICS, "Overlay %s (%s) in view at stack %d, screen %d", overlayName, overlayType, stackIndex, screenIndex);
	}

	public synchronized void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex,
			EngagementType engagementType, String triggeringOverlayName, OverlayType triggeringOverlayType)
	{
		TrackEvent trackEvent = createOverlayTrackEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType, stackIndex, screenIndex);
		trackEvent.engagementType = engagementType;
		trackEvent.triggeringOverlayId = triggeringOverlayName;
		trackEvent.triggeringOverlayType = triggeringOverlayType;
		// The event that is dispatched is the same one that gets stored, and later stops and video
		// milestones are built from it.
		dispatch(trackEvent);
		// Kept by the monitor until the overlay (or its activity) stops.
		_overlayTrackingMonitor.monitorOverlayStarted(trackEvent);
	}

	public synchronized void trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
	{
		TrackEvent trackEvent = createTrackEvent(TrackEventType.FOLIO_OVERLAY_STOP);
		trackEvent.overlayName = overlayName;
		// Carries only the context, name and type; nothing is dispatched from this method itself.
		trackEvent.overlayType = overlayType;
		// The monitor dispatches the stop built from the overlay's start event.
		_overlayTrackingMonitor.monitorOverlayStopped(trackEvent);
	}

	/**
	 * A user-initiated start of an overlay on the article and screen being read.
	 */
	public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType)
	{
		// With no article set, -1 is passed for both stack and screen, and the overlay event
		// reports "-1" as both ids.
		trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	public synchronized void trackFolioVideoOverlayStarted(String videoName, int stackIndex, int screenIndex, int durationMs, int progressMs)
	{
		TrackEvent trackEvent = getVideoMilestoneEvent(videoName, TrackEventType.FOLIO_VIDEO_START, progressMs);
		if (trackEvent != null)
		{
			// Milliseconds to seconds by double division, which keeps the fraction; for example,
			// durationMs 95500 gives videoLength 95.5.
			trackEvent.videoLength = durationMs / 1000.0;
			dispatch(trackEvent);
		}
	}

	public synchronized void trackFolioVideoOverlayStopped(String videoName, int stackIndex, int screenIndex, int progressMs)
	{
		dispatchVideoMilestone(videoName, TrackEventType.FOLIO_VIDEO_STOP, progressMs);
	}

	public synchronized void trackFolioVideoOverlayPaused(String videoName, int stackIndex, int screenIndex, int progressMs)
	{
		dispatchVideoMilestone(videoName, TrackEventType.FOLIO_VIDEO_PAUSE, progressMs);
	}

	public synchronized void trackFolioVideoOverlayResumed(String videoName, int stackIndex, int screenIndex, int progressMs)
	{
		dispatchVideoMilestone(videoName, TrackEventType.FOLIO_VIDEO_RESUME, progressMs);
	}

	/**
	 * A link opened from the app's own screens (APPLICATION) or from an overlay in a folio.
	 */
	public synchronized void trackURLClicks(String url, UrlDestination urlDestination, String overlayName, OverlayType overlayType)
	{
		TrackEvent trackEvent;
		// APPLICATION clicks get no folio values; any other type, null included, is reported
		// against the current folio, article and screen.
		if (overlayType == OverlayType.APPLICATION)
		{
			trackEvent = createTrackEvent(TrackEventType.APP_URL_CLICK);
		}
		else
		{
			trackEvent = createFolioTrackEvent(TrackEventType.FOLIO_URL_CLICK);
		}
		trackEvent.url = url;
		trackEvent.urlDestination = urlDestination;
		trackEvent.overlayName = overlayName;
		trackEvent.overlayType = overlayType;
		dispatch(trackEvent);
	}

	// ######################  EVENTS

	/**
	 * Hands the event on while the user has opted in; drops it otherwise.
	 */
	private void dispatch(TrackEvent trackEvent)
	{
		// Checked for every event, so a change of preference applies from the next event onward.
		if (getTrackerEnabled())
		{
			_omnitureTracker.track(trackEvent);
		}
		else
		{
			DpsLog.d(DpsLogCategory.ANALYTICS, "Usage statistics not allowed, %s not sent", trackEvent.getName());
		}
	}

	/**
	 * An event with the app, device and network context.
	 */
	private TrackEvent createTrackEvent(TrackEventType eventType)
	{
		TrackEvent trackEvent = new TrackEvent(eventType);
		trackEvent.publicationId = _settingsService.getString("AccountId");
		trackEvent.visitorId = _deviceUtils.getDeviceId();
		trackEvent.viewerVersion = MainApplication.VIEWER_VERSION.toString();
		trackEvent.applicationVersion = _deviceUtils.getMarketingVersion();
		trackEvent.osVersion = Build.VERSION.RELEASE;
		trackEvent.charSet = "UTF-8";
		trackEvent.orientation = getDeviceOrientation();
		// Being offline overrides the network type, because NetworkStatus.getNetworkStatus checks
		// isOnline first.
		trackEvent.networkStatus = NetworkStatus.getNetworkStatus(_networkUtils.isOnline(), NetworkType.getNetworkType(_networkUtils.getNetworkInfo()));
		// The installer's package name decides the distribution channel. Android returns null when
		// the installer is not known, and that null is passed on to AnalyticsMarketPlace as it is.
		trackEvent.distributionChannel = AnalyticsMarketPlace.getDistributionChannel(_app.getPackageManager().getInstallerPackageName(_app.getPackageName()));
		trackEvent.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
		trackEvent.viewerType = ConfigurationUtils.isDevelopmentBuild(_app) ? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;
		return trackEvent;
	}

	/**
	 * An event in the folio being read, at the current article and screen.
	 */
	private TrackEvent createFolioTrackEvent(TrackEventType eventType)
	{
		TrackEvent trackEvent = createTrackEvent(eventType);
		trackEvent.folioFulfillmentId = _folioId;
		trackEvent.folioName = _issueId;
		trackEvent.purchaseType = _purchaseType;
		trackEvent.subscriberId = _subscriberId;
		trackEvent.subscriberType = _subscriberType;
		trackEvent.folioSupportedOrientations = _supportedOrientations;
		// Replaces the device orientation set by createTrackEvent with one adjusted to the folio's
		// supported orientations.
		trackEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(_supportedOrientations, trackEvent.orientation);
		// A value of -1 means no article, so the stack id, titles and layout stay unset.
		if (_stackIndex >= 0)
		{
			trackEvent.stackId = String.valueOf(_stackIndex);
			trackEvent.stackTitle = _articleTitle;
			trackEvent.contentTitle = _articleTitle;
			trackEvent.folioLayoutType = _layoutType;
			if (_isAdvertisement)
			{
				trackEvent.adTitle = _articleTitle;
			}
		}
		if (_screenIndex >= 0)
		{
			trackEvent.screenId = String.valueOf(_screenIndex);
		}
		return trackEvent;
	}

	private TrackEvent createOverlayTrackEvent(TrackEventType eventType, String overlayName, OverlayType overlayType, int stackIndex, int screenIndex)
	{
		TrackEvent trackEvent = createFolioTrackEvent(eventType);
		trackEvent.overlayName = overlayName;
		trackEvent.overlayType = overlayType;
		// For an overlay on another article, the folio titles are cleared, but the overlay's own
		// ids are still set below. For example, with current stack 2 and an overlay at stack 5,
		// the event reports stackId "5" and no titles.
		if (stackIndex != _stackIndex)
		{
			// The overlay is not on the current article, whose titles do not apply.
			trackEvent.stackTitle = null;
			trackEvent.contentTitle = null;
			trackEvent.adTitle = null;
			trackEvent.folioLayoutType = null;
		}
		// Overrides the ids set by createFolioTrackEvent, so a screenIndex of -1 is reported as
		// "-1" instead of being left unset.
		trackEvent.stackId = String.valueOf(stackIndex);
		trackEvent.screenId = String.valueOf(screenIndex);
		return trackEvent;
	}

	private TrackEvent createDownloadTrackEvent(TrackEventType eventType, String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType)
	{
		TrackEvent trackEvent = createTrackEvent(eventType);
		trackEvent.folioFulfillmentId = folioId;
		trackEvent.folioName = issueId;
		trackEvent.purchaseType = purchaseType;
		trackEvent.subscriberId = subscriberId;
		trackEvent.subscriberType = subscriberType;
		return trackEvent;
	}

	private TrackEvent createDownloadTrackEvent(TrackEventType eventType, Folio folio)
	{
		// Purchase type is derived from the folio's download entitlement type.
		return createDownloadTrackEvent(eventType, folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
				folio.getSubscriberId(), folio.getSubscriberType());
	}

	/**
	 * The store's micro amount is used when known; otherwise the formatted price is parsed.
	 */
	private TrackEvent createPurchaseTrackEvent(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String issueId, String price, String priceAmountMicros, String priceCurrencyCode)
	{
		// Purchases take no subscriber id or type, and their folio values come from the arguments,
		// not from setFolio.
		TrackEvent trackEvent = createDownloadTrackEvent(eventType, folioId, issueId, purchaseType, null, null);
		trackEvent.productId = productId;
		// Micros take precedence even when a formatted price is also given; with neither, price
		// and currency stay unset.
		if (!Strings.isNullOrEmpty(priceAmountMicros))
		{
			trackEvent.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
			trackEvent.currencyCode = priceCurrencyCode;
		}
		else if (!Strings.isNullOrEmpty(price))
		{
			trackEvent.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
			trackEvent.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
		}
		return trackEvent;
	}

	private void setScreenAndCustomValues(TrackEvent trackEvent, String screenId, String stackId, String stackTitle, String custom1, String custom2,
			String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10)
	{
		trackEvent.screenId = screenId;
		trackEvent.stackId = stackId;
		trackEvent.stackTitle = stackTitle;
		trackEvent.custom1 = custom1;
		trackEvent.custom2 = custom2;
		trackEvent.custom3 = custom3;
		trackEvent.custom4 = custom4;
		trackEvent.custom5 = custom5;
		trackEvent.custom6 = custom6;
		trackEvent.custom7 = custom7;
		trackEvent.custom8 = custom8;
		trackEvent.custom9 = custom9;
		trackEvent.custom10 = custom10;
	}

	/**
	 * The video overlay's start event retyped to the milestone, at the video's current position;
	 * null (and nothing reported) when the overlay's start was not tracked.
	 */
	private TrackEvent getVideoMilestoneEvent(String videoName, TrackEventType milestoneEvent, int progressMs)
	{
		// Null when the video's start was never stored in the overlay monitor.
		TrackEvent trackEvent = _overlayTrackingMonitor.getMilestoneVideoEvent(videoName, milestoneEvent);
		if (trackEvent != null)
		{
			// The stored event still holds the context from when the video started, so network and
			// orientation are refreshed from a fresh event built for this moment.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(trackEvent, createTrackEvent(milestoneEvent));
			trackEvent.videoName = videoName;
			// Milliseconds to seconds; for example, progressMs 12345 gives videoOffset 12.345.
			trackEvent.videoOffset = progressMs / 1000.0;
		}
		return trackEvent;
	}

	private void dispatchVideoMilestone(String videoName, TrackEventType milestoneEvent, int progressMs)
	{
		TrackEvent trackEvent = getVideoMilestoneEvent(videoName, milestoneEvent, progressMs);
		if (trackEvent != null)
		{
			dispatch(trackEvent);
		}
	}

	/**
	 * The device orientation, flipped when the device is turned upside down from its natural
	 * portrait or landscape.
	 */
	private AnalyticsOrientation getDeviceOrientation()
	{
		int rotation = _deviceUtils.getCurrentRotation();
		// Which quarter turn counts as upside down depends on the natural orientation. It is
		// ROTATION_90 when the natural orientation is landscape and ROTATION_270 otherwise, so a
		// portrait-natural device is flipped at ROTATION_270 but not at ROTATION_90.
		int flippedQuarterTurn = _deviceUtils.getDefaultOrientation() == Orientation.LANDSCAPE ? Surface.ROTATION_90 : Surface.ROTATION_270;
		boolean isFlipped = rotation == Surface.ROTATION_180 || rotation == flippedQuarterTurn;

		// Landscape or portrait comes from the current orientation, not from the rotation. For
		// example, a portrait-natural device at ROTATION_270 held in landscape reports
		// LANDSCAPE_FLIPPED.
		if (_deviceUtils.getCurrentOrientation() == Orientation.LANDSCAPE)
		{
			return isFlipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
		}
		return isFlipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
	}
}
