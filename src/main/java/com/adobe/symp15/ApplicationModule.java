/*
 * Supplies application-wide objects to the dependency graph and declares which classes the graph
 * may members-inject or statically inject. The module stores the application passed to its
 * constructor. The Application, MainApplication, Context, ObjectGraph and Resources providers hand
 * out that object or values read from it. The singleton providers build the database helper,
 * download manager, animator factory, connectivity service, authentication provider, image loader
 * and scheduled executor once per graph. Two providers reach back into the application's graph to
 * inject or fetch objects, so that graph must exist before they are first requested. A companion
 * adapter class maps each provider to a key and calls these methods.
 */
package com.adobe.symp15;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.adobe.symp15.analytics.AnalyticsAppStartCloseMonitor;
import com.adobe.symp15.analytics.AnalyticsFolioController;
import com.adobe.symp15.analytics.AnalyticsOverlayTrackingMonitor;
import com.adobe.symp15.analytics.OmnitureTracker;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.analytics.TrackerServiceUtils;
import com.adobe.symp15.analytics.overlays.OverlayStartTracker;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.analytics.overlays.VideoOverlayTracker;
import com.adobe.symp15.auth.AuthProgressDialogFactory;
import com.adobe.symp15.auth.AuthenticationFragment;
import com.adobe.symp15.auth.AuthenticationHandler;
import com.adobe.symp15.auth.AuthenticationHandlerFactory;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.AssetView;
import com.adobe.symp15.content.ContentFactory;
import com.adobe.symp15.content.CrossfadeView;
import com.adobe.symp15.content.HtmlAssetView;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.symp15.content.overlays.AnimatorSetFactory;
import com.adobe.symp15.content.overlays.BackgroundAudioService;
import com.adobe.symp15.content.overlays.ButtonOverlayView;
import com.adobe.symp15.content.overlays.CrossfadeOverlayView;
import com.adobe.symp15.content.overlays.CustomVideoControls;
import com.adobe.symp15.content.overlays.CustomVideoView;
import com.adobe.symp15.content.overlays.FullscreenCustomVideoControls;
import com.adobe.symp15.content.overlays.FullscreenVideoActivity;
import com.adobe.symp15.content.overlays.ImageOverlayView;
import com.adobe.symp15.content.overlays.ImagePanOverlayView;
import com.adobe.symp15.content.overlays.ImageSequenceOverlayView;
import com.adobe.symp15.content.overlays.MultiStateOverlayView;
import com.adobe.symp15.content.overlays.ScrollableFrameOverlayView;
import com.adobe.symp15.content.overlays.SlideshowAnimator;
import com.adobe.symp15.content.overlays.VideoOverlayView;
import com.adobe.symp15.content.overlays.binding.OverlayActionTasks;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.content.overlays.web.WebOverlayView;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.entitlement.DirectEntitlementParser;
import com.adobe.symp15.entitlement.DirectEntitlementService;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.entitlement.EntitlementXmlParser;
import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.folioview.controller.ArticleContentViewController;
import com.adobe.symp15.folioview.controller.ArticleViewController;
import com.adobe.symp15.folioview.controller.FolioViewController;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.controller.ViewControllerFactory;
import com.adobe.symp15.folioview.model.ContentViewModel;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.model.VideoOverlayViewModel;
import com.adobe.symp15.folioview.toc.TocListAdapter;
import com.adobe.symp15.folioview.toc.TocListItemView;
import com.adobe.symp15.folioview.toc.TocListView;
import com.adobe.symp15.folioview.view.ArticleInfoView;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.BitmapPool;
import com.adobe.symp15.jsapi.AnalyticsApi;
import com.adobe.symp15.jsapi.ConfigurationApi;
import com.adobe.symp15.jsapi.DeviceApi;
import com.adobe.symp15.jsapi.DialogApi;
import com.adobe.symp15.jsapi.FolioDataApi;
import com.adobe.symp15.jsapi.JsApiMediator;
import com.adobe.symp15.jsapi.LibraryApi;
import com.adobe.symp15.jsapi.LibraryApiMediator;
import com.adobe.symp15.jsapi.ReadingApi;
import com.adobe.symp15.jsapi.ReadingApiMediator;
import com.adobe.symp15.jsapi.SettingsApi;
import com.adobe.symp15.jsapi.TransactionApi;
import com.adobe.symp15.library.CoverGridView;
import com.adobe.symp15.library.CoverView;
import com.adobe.symp15.library.EntitlementBannerView;
import com.adobe.symp15.library.FolioOpenController;
import com.adobe.symp15.library.HtmlLibraryView;
import com.adobe.symp15.library.PreviewCachingStrategyFactory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.model.LibraryViewModel;
import com.adobe.symp15.library.operation.ArticleParse;
import com.adobe.symp15.library.operation.BaseFolioDownload;
import com.adobe.symp15.library.operation.BaseSectionDownload;
import com.adobe.symp15.library.operation.DownloadManager;
import com.adobe.symp15.library.operation.FolioArchive;
import com.adobe.symp15.library.operation.FolioDownload;
import com.adobe.symp15.library.operation.FolioParse;
import com.adobe.symp15.library.operation.FolioPurchase;
import com.adobe.symp15.library.operation.FolioUpdate;
import com.adobe.symp15.library.operation.GetFolioInfo;
import com.adobe.symp15.library.operation.LibraryUpdate;
import com.adobe.symp15.library.operation.LoadPreview;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.library.operation.OperationManager;
import com.adobe.symp15.library.operation.PartDownload;
import com.adobe.symp15.library.operation.PersistenceUtils;
import com.adobe.symp15.library.operation.RegisterReceipt;
import com.adobe.symp15.library.operation.SectionDownload;
import com.adobe.symp15.library.operation.SectionUpdate;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.library.operation.SignOut;
import com.adobe.symp15.library.operation.StackDownloadManager;
import com.adobe.symp15.library.operation.Subscribe;
import com.adobe.symp15.library.operation.ViewFolio;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.library.preview.FolioPreviewProviderDependencyFactory;
import com.adobe.symp15.library.settings.SettingsActivity;
import com.adobe.symp15.library.settings.SettingsFragment;
import com.adobe.symp15.library.settings.StorageSelectorFragment;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.OtherFolioPart;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.model.Subscription;
import com.adobe.symp15.net.HttpUrlConnectionFactory;
import com.adobe.symp15.pdf.MuPdfLibrary;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.persistence.ApplicationOpenHelper;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.persistence.UpgradeHelper;
import com.adobe.symp15.placeholder.SdcardBrowserActivity;
import com.adobe.symp15.purchasing.PurchasingServiceFactory;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.collection.SignalingArrayList;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.AlertUtils;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.FolioDescriptorUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.JsonUtils;
import com.adobe.symp15.utils.MediaUtils;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.NotificationHelper;
import com.adobe.symp15.utils.PreferencesService;
import com.adobe.symp15.utils.RenditionUtils;
import com.adobe.symp15.utils.SharedPreferencesFactory;
import com.adobe.symp15.utils.StorageLocation;
import com.adobe.symp15.utils.StorageLocationFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.utils.factories.ScrollerFactory;
import com.adobe.symp15.utils.factories.StreamFactory;
import com.adobe.symp15.utils.factories.ViewFactory;
import com.adobe.symp15.web.WebViewUtils;
import com.adobe.symp15.webview.DpsAbstractWebView;
import com.adobe.symp15.webview.DpsWebViewClient;
import com.adobe.symp15.webview.DpsWebViewGestureListener;
import com.adobe.symp15.webview.DpsWebViewJavascriptInterface;
import com.adobe.symp15.webview.InAppBrowserFragment;
import com.adobe.symp15.webview.JavascriptEventToViewerGesture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * library=true stops the graph from flagging bindings nobody uses. The injects list names every
 * class that may be passed to inject() or fetched with get(); under Dagger 1 a class missing from
 * it is rejected at those calls. staticInjections names the classes whose static fields are filled
 * when injectStatics() is called on the graph.
 */
@dagger.Module(
	library = true,
    injects = {
            // @formatter:off
            ActivityLifecycleService.class,
            AlertUtils.class,
            AnalyticsAppStartCloseMonitor.class,
            AnalyticsApi.class,
            AnalyticsFolioController.class,
            AnalyticsOverlayTrackingMonitor.class,
            ApplicationOpenHelper.class,
            Article.class,
            ArticleContentViewController.class,
            ArticleInfoView.class,
            ArticleParse.class,
            ArticleViewController.class,
            AssetView.class,
            AuthenticationFragment.class,
            AuthenticationHandler.class,
            AuthenticationHandlerFactory.class,
            AuthProgressDialogFactory.class,
            BackgroundAudioService.class,
            BackgroundExecutor.class,
            BitmapFactory.class,
            BitmapPool.class,
            BitmapUtils.class,
            ButtonOverlayView.class,
            SettingsService.class,
            ContentFactory.class,
            ContentLifecycleDelegateFactory.class,
            ContentViewModel.class,
            CoverGridView.class,
            CoverView.class,
            CrossfadeOverlayView.class,
            CrossfadeView.class,
            CustomVideoControls.class,
            CustomVideoView.class,
            DeviceApi.class,
            ConfigurationApi.class,
            DeviceUtils.class,
            DialogApi.class,
            DirectEntitlementParser.class,
            DirectEntitlementService.class,
            DistributionService.class,
            DpsAbstractWebView.class,
            DpsWebViewClient.class,
            DpsWebViewGestureListener.class,
            DpsWebViewJavascriptInterface.class,
            EntitlementBannerView.class,
            EntitlementService.class,
            EntitlementXmlParser.class,
            ExternalIntentHandler.class,
            FileUtils.class,
            Folio.class,
            FolioActivity.class,
            FolioArchive.class,
            FolioDescriptorUtils.class,
            FolioFactory.class,
            FolioDataApi.class,
            FolioDownload.class,
            FolioOpenController.class,
            FolioParse.class,
            FolioPreviewProvider.class,
            FolioPreviewProviderDependencyFactory.class,
            FolioPurchase.class,
            FolioUpdate.class,
            FolioViewController.class,
            FolioViewModel.class,
            FolioViewUtils.class,
            FolioXmlReader.class,
            GetFolioInfo.class,
            FullscreenCustomVideoControls.class,
            FullscreenVideoActivity.class,
            HtmlLibraryFragment.class,
            HtmlLibraryView.class,
            HtmlAssetView.class,
            HttpUrlConnectionFactory.class,
            HttpUtils.class,
            ImageOverlayView.class,
            ImagePanOverlayView.class,
            ImageSequenceOverlayView.class,
            JavascriptEventToViewerGesture.class,
            JsApiMediator.class,
            JsonUtils.class,
            LibraryActivity.class,
            LibraryApi.class,
            LibraryApiMediator.class,
            LibraryModel.class,
            LibraryUpdate.class,
            LibraryViewModel.class,
            LoadPreview.class,
            LoggingService.class,
            MediaPlaybackManager.class,
            MediaUtils.class,
            MemoryManager.class,
            ModelObjectCache.class,
            MultiStateOverlayView.class,
            NativeLibraryFragment.class,
            NavigationController.class,
            NetworkUtils.class,
            NotificationHelper.class,
            OmnitureTracker.class,
            OperationFactory.class,
            OperationManager.class,
            OtherFolioPart.class,
            OverlayActionTasks.OpenLinkActionTask.class,
            OverlayActionTasks.ParallelActionTask.class,
            OverlayBindingActionService.class,
            OverlayStartTracker.class,
            OverlayTracker.class,
            PartDownload.class,
            PdfManager.class,
            PersistenceManager.class,
            PersistenceUtils.class,
            PreviewCachingStrategyFactory.class,
            PreferencesService.class,
            PurchasingServiceFactory.class,
            ReadingApi.class,
            ReadingApiMediator.class,
            RegisterReceipt.class,
            RendererFactory.class,
            RenditionUtils.class,
            ScrollableFrameOverlayView.class,
            ScrollerFactory.class,
            ScrollView2D.class,
            SdcardBrowserActivity.class,
            ViewerSdkService.SdkBinder.class,
            Section.class,
            SectionDownload.class,
            SectionUpdate.class,
            SettingsActivity.class,
            SettingsApi.class,
            SettingsFragment.class,
            SharedPreferencesFactory.class,
            SignalFactory.class,
            SignIn.class,
            SignOut.class,
            StorageLocation.class,
            StorageLocationFactory.class,
            StorageSelectorFragment.class,
            StorageUtils.class,
            InAppBrowserFragment.class,
            SlideshowAnimator.class,
            StackDownloadManager.class,
            StreamFactory.class,
            Subscription.class,
            Subscribe.class,
            TransactionApi.class,
            ThreadUtils.class,
            TocListAdapter.class,
            TocListView.class,
            TocListItemView.class,
            TrackerService.class,
            TrackerServiceUtils.class,
            UpgradeHelper.class,
            VideoOverlayTracker.class,
            VideoOverlayView.class,
            VideoOverlayViewModel.class,
            ViewControllerFactory.class,
            ViewerSdkService.class,
            ViewFactory.class,
            ViewFolio.class,
            WebOverlayView.class,
            WebViewActivity.class,
            WebViewUtils.class,
            // @formatter:on
    },
    staticInjections = {
            // @formatter:off
            BitmapFactory.class,
            FolioViewUtils.class,
            BaseFolioDownload.class,
            BaseSectionDownload.class,
            FolioArchive.class,
            Article.class,
            Folio.class,
            MuPdfLibrary.class,
            OtherFolioPart.class,
            Section.class,
            SignalingHashMap.class,
            SignalingArrayList.class,
            Subscription.class,
            ARApp.class,
            // @formatter:on
    }    
)
public class ApplicationModule {
	// The application this module serves. Only the one-argument constructor sets it, and most
	// providers read it, so with the no-argument constructor those providers return null or fail.
	private MainApplication _app;
	
	// Constructor for the running app. The graph's Application, Context and MainApplication
	// bindings all resolve to the object passed here.
	public ApplicationModule(final MainApplication app) {
		_app = app;
	}
	
	//Needed for Module Adapter
	public ApplicationModule() {
		
	}

	// Returns the stored application unchanged.
	@Provides Application provideApplication() {
		return _app;
	}

	// Same object as provideApplication, typed as the subclass.
	@Provides MainApplication provideMainApplication() {
		return _app;
	}

	// Context, Application and MainApplication resolve to one object, so any injected Context is
	// the application-level context and is not tied to an activity.
	@Provides Context provideContext() {
		return _app;
	}
	
	// Looked up on the application on each call rather than stored in this module.
	@Provides ObjectGraph provideGraph() {
		return _app.getApplicationGraph();
	}
	
	// Not scoped, so each injection reads the resources from the application again.
	@Provides Resources provideResources() {
		return _app.getResources();
	}
	
    /**
     * Obtains the ApplicationOpenHelper through OpenHelperManager and injects its members
     * from the application graph.
     */
    @Singleton @Provides ApplicationOpenHelper providesApplicationOpenHelper(final Context appContext){
        // Registers the helper class first so that the following getHelper call creates an
        // ApplicationOpenHelper.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // OpenHelperManager keeps one shared helper per process and counts each hand-out. Because
        // this provider is a singleton, the graph takes the helper only once.
        final ApplicationOpenHelper helper =  OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        
        // OpenHelperManager constructs the helper itself, so its injectable members stay empty
        // until this call fills them from the application graph. That is why ApplicationOpenHelper
        // appears in the injects list.
        _app.getApplicationGraph().inject(helper);
        return helper;
    }

    // Built with the application. As a singleton, every injected DownloadManager in the graph is
    // this one StackDownloadManager.
    @Singleton @Provides DownloadManager provideDownloadManager() {
    	return new StackDownloadManager(_app);
    }
    
    // A single factory shared across the graph.
    @Singleton @Provides AnimatorSetFactory provideAnimatorSetFactory() {
    	return new AnimatorSetFactory();
    }
    
    // Reads the context through the static accessor instead of the stored field. The cast is
    // needed because getSystemService returns Object.
    @Singleton @Provides ConnectivityManager provideConnectivityManager() {
    	return (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Singleton @Provides AuthenticationProvider provideAuthenticationProvider(final SettingsService settingsService) {
    	// Picks the provider from the settings flag: DistributionService when the flag is true,
    	// EntitlementService otherwise. Both can be fetched with get() because both appear in the
    	// injects list. The choice is made once per graph, since the result is a singleton.
    	return settingsService.isAdobeContentViewer() ? 
    			_app.getApplicationGraph().get(DistributionService.class) :
    			_app.getApplicationGraph().get(EntitlementService.class) ;
    }
        
	/** Provides the ImageLoader singleton, configured with the application context. */
    @Singleton @Provides ImageLoader provideImageLoader() {
    	// Reads the context through the static accessor rather than from the stored application.
    	final Context context = MainApplication.getAppContext();
    	
    	// Display options: cache on disc, not in memory
    	final DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(false).build();
    	
    	// Disc cache in the application's individual cache directory
    	final UnlimitedDiscCache discCache = new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), new Md5FileNameGenerator() {
    	    // Builds the cache file name from the URL without its query string, so requests that
    	    // differ only in parameters map to the same cached file.
    	    @Override public String generate(String url) {
    	        // Remove any parameters from the URL
    	        final int queryStart = url.indexOf("?");
    	        // For a path like covers/a.png?v=2, indexOf finds the '?' and only covers/a.png is
    	        // hashed. When there is no '?', indexOf returns -1 and the whole URL is hashed.
    	        return super.generate(queryStart >= 0 ? url.substring(0, queryStart) : url);
    	    }
    	});
    	
    	// Thread priority is NORM_PRIORITY - 2 = 5 - 2 = 3, below the default, so image loading
    	// competes less with the UI thread. LIFO processing starts the most recently queued image
    	// request first.
    	final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).defaultDisplayImageOptions(defaultDisplayImageOptions).discCache(discCache).tasksProcessingOrder(QueueProcessingType.LIFO).build();
    	
        // init sets the configuration on the process-wide loader, and Universal Image Loader
        // ignores later init calls once one has succeeded. The singleton scope limits this method
        // to one run per graph.
        ImageLoader.getInstance().init(config);

        // Returns the same static instance that was just initialized, so code calling
        // ImageLoader.getInstance() directly shares this configuration.
        return ImageLoader.getInstance();
    }
    
    @Singleton @Provides ScheduledExecutorService provideScheduledExecutor() {
    	// A core pool of six threads built with the named thread factory from ThreadUtils. The
    	// singleton scope makes the whole graph share this one pool.
    	return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
        
}
