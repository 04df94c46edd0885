/*
 * Registers the module's provide methods with Dagger 1's runtime graph. The constructor hands the
 * framework the members-injection keys and static-injection classes, and getBindings maps twelve
 * type keys to small binding classes. Each binding class keeps the module instance it was built
 * with and answers get() by calling the matching provide method on that module. Two bindings
 * depend on another key: the linker resolves that key in attach, getDependencies reports it for
 * graph validation, and get() passes the resolved value into the module method. Bindings marked
 * singleton are scoped by the framework, so their module method runs once per graph.
 */
package com.adobe.symp15;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.overlays.AnimatorSetFactory;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.library.operation.BaseFolioDownload;
import com.adobe.symp15.library.operation.BaseSectionDownload;
import com.adobe.symp15.library.operation.DownloadManager;
import com.adobe.symp15.library.operation.FolioArchive;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.OtherFolioPart;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.model.Subscription;
import com.adobe.symp15.pdf.MuPdfLibrary;
import com.adobe.symp15.persistence.ApplicationOpenHelper;
import com.adobe.symp15.signal.collection.SignalingArrayList;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<com.adobe.symp15.ApplicationModule> {
  /**
   * No other modules are included. Every binding this adapter supplies therefore comes from the
   * twelve entries in getBindings, and any other key the providers ask for has to be resolvable
   * elsewhere in the graph.
   */
  private static final Class<?>[] INCLUDES = {
  };
  /**
   * Each key names a class whose fields the graph may fill through members injection; the
   * "members/" prefix marks a members-injection key rather than a provided-type key. The entries
   * correspond to the injects list of the module annotation, so a class added to one list needs
   * the matching entry here. Nested classes use the binary name with '$', as in the
   * OverlayActionTasks and ViewerSdkService$SdkBinder entries.
   */
  private static final String[] INJECTS = {
      "members/com.adobe.symp15.utils.ActivityLifecycleService",
      "members/com.adobe.symp15.utils.AlertUtils",
      "members/com.adobe.symp15.analytics.AnalyticsAppStartCloseMonitor",
      "members/com.adobe.symp15.jsapi.AnalyticsApi",
      "members/com.adobe.symp15.analytics.AnalyticsFolioController",
      "members/com.adobe.symp15.analytics.AnalyticsOverlayTrackingMonitor",
      "members/com.adobe.symp15.persistence.ApplicationOpenHelper",
      "members/com.adobe.symp15.model.Article",
      "members/com.adobe.symp15.folioview.controller.ArticleContentViewController",
      "members/com.adobe.symp15.folioview.view.ArticleInfoView",
      "members/com.adobe.symp15.library.operation.ArticleParse",
      "members/com.adobe.symp15.folioview.controller.ArticleViewController",
      "members/com.adobe.symp15.content.AssetView",
      "members/com.adobe.symp15.auth.AuthenticationFragment",
      "members/com.adobe.symp15.auth.AuthenticationHandler",
      "members/com.adobe.symp15.auth.AuthenticationHandlerFactory",
      "members/com.adobe.symp15.auth.AuthProgressDialogFactory",
      "members/com.adobe.symp15.content.overlays.BackgroundAudioService",
      "members/com.adobe.symp15.utils.concurrent.BackgroundExecutor",
      "members/com.adobe.symp15.image.BitmapFactory",
      "members/com.adobe.symp15.image.BitmapPool",
      "members/com.adobe.symp15.utils.BitmapUtils",
      "members/com.adobe.symp15.content.overlays.ButtonOverlayView",
      "members/com.adobe.symp15.configuration.SettingsService",
      "members/com.adobe.symp15.content.ContentFactory",
      "members/com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory",
      "members/com.adobe.symp15.folioview.model.ContentViewModel",
      "members/com.adobe.symp15.library.CoverGridView",
      "members/com.adobe.symp15.library.CoverView",
      "members/com.adobe.symp15.content.overlays.CrossfadeOverlayView",
      "members/com.adobe.symp15.content.CrossfadeView",
      "members/com.adobe.symp15.content.overlays.CustomVideoControls",
      "members/com.adobe.symp15.content.overlays.CustomVideoView",
      "members/com.adobe.symp15.jsapi.DeviceApi",
      "members/com.adobe.symp15.jsapi.ConfigurationApi",
      "members/com.adobe.symp15.utils.DeviceUtils",
      "members/com.adobe.symp15.jsapi.DialogApi",
      "members/com.adobe.symp15.entitlement.DirectEntitlementParser",
      "members/com.adobe.symp15.entitlement.DirectEntitlementService",
      "members/com.adobe.symp15.distribution.DistributionService",
      "members/com.adobe.symp15.webview.DpsAbstractWebView",
      "members/com.adobe.symp15.webview.DpsWebViewClient",
      "members/com.adobe.symp15.webview.DpsWebViewGestureListener",
      "members/com.adobe.symp15.webview.DpsWebViewJavascriptInterface",
      "members/com.adobe.symp15.library.EntitlementBannerView",
      "members/com.adobe.symp15.entitlement.EntitlementService",
      "members/com.adobe.symp15.entitlement.EntitlementXmlParser",
      "members/com.adobe.symp15.utils.ExternalIntentHandler",
      "members/com.adobe.symp15.utils.FileUtils",
      "members/com.adobe.symp15.model.Folio",
      "members/com.adobe.symp15.folioview.FolioActivity",
      "members/com.adobe.symp15.library.operation.FolioArchive",
      "members/com.adobe.symp15.utils.FolioDescriptorUtils",
      "members/com.adobe.symp15.model.FolioFactory",
      "members/com.adobe.symp15.jsapi.FolioDataApi",
      "members/com.adobe.symp15.library.operation.FolioDownload",
      "members/com.adobe.symp15.library.FolioOpenController",
      "members/com.adobe.symp15.library.operation.FolioParse",
      "members/com.adobe.symp15.library.preview.FolioPreviewProvider",
      "members/com.adobe.symp15.library.preview.FolioPreviewProviderDependencyFactory",
      "members/com.adobe.symp15.library.operation.FolioPurchase",
      "members/com.adobe.symp15.library.operation.FolioUpdate",
      "members/com.adobe.symp15.folioview.controller.FolioViewController",
      "members/com.adobe.symp15.folioview.model.FolioViewModel",
      "members/com.adobe.symp15.folioview.controller.FolioViewUtils",
      "members/com.adobe.symp15.foliomodel.parser.FolioXmlReader",
      "members/com.adobe.symp15.library.operation.GetFolioInfo",
      "members/com.adobe.symp15.content.overlays.FullscreenCustomVideoControls",
      "members/com.adobe.symp15.content.overlays.FullscreenVideoActivity",
      "members/com.adobe.symp15.HtmlLibraryFragment",
      "members/com.adobe.symp15.library.HtmlLibraryView",
      "members/com.adobe.symp15.content.HtmlAssetView",
      "members/com.adobe.symp15.net.HttpUrlConnectionFactory",
      "members/com.adobe.symp15.utils.HttpUtils",
      "members/com.adobe.symp15.content.overlays.ImageOverlayView",
      "members/com.adobe.symp15.content.overlays.ImagePanOverlayView",
      "members/com.adobe.symp15.content.overlays.ImageSequenceOverlayView",
      "members/com.adobe.symp15.webview.JavascriptEventToViewerGesture",
      "members/com.adobe.symp15.jsapi.JsApiMediator",
      "members/com.adobe.symp15.utils.JsonUtils",
      "members/com.adobe.symp15.LibraryActivity",
      "members/com.adobe.symp15.jsapi.LibraryApi",
      "members/com.adobe.symp15.jsapi.LibraryApiMediator",
      "members/com.adobe.symp15.library.model.LibraryModel",
      "members/com.adobe.symp15.library.operation.LibraryUpdate",
      "members/com.adobe.symp15.library.model.LibraryViewModel",
      "members/com.adobe.symp15.library.operation.LoadPreview",
      "members/com.adobe.symp15.logging.LoggingService",
      "members/com.adobe.symp15.content.MediaPlaybackManager",
      "members/com.adobe.symp15.utils.MediaUtils",
      "members/com.adobe.symp15.content.MemoryManager",
      "members/com.adobe.symp15.persistence.ModelObjectCache",
      "members/com.adobe.symp15.content.overlays.MultiStateOverlayView",
      "members/com.adobe.symp15.NativeLibraryFragment",
      "members/com.adobe.symp15.folioview.controller.NavigationController",
      "members/com.adobe.symp15.utils.NetworkUtils",
      "members/com.adobe.symp15.utils.NotificationHelper",
      "members/com.adobe.symp15.analytics.OmnitureTracker",
      "members/com.adobe.symp15.library.operation.OperationFactory",
      "members/com.adobe.symp15.library.operation.OperationManager",
      "members/com.adobe.symp15.model.OtherFolioPart",
      "members/com.adobe.symp15.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/com.adobe.symp15.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/com.adobe.symp15.content.overlays.binding.OverlayBindingActionService",
      "members/com.adobe.symp15.analytics.overlays.OverlayStartTracker",
      "members/com.adobe.symp15.analytics.overlays.OverlayTracker",
      "members/com.adobe.symp15.library.operation.PartDownload",
      "members/com.adobe.symp15.pdf.PdfManager",
      "members/com.adobe.symp15.persistence.PersistenceManager",
      "members/com.adobe.symp15.library.operation.PersistenceUtils",
      "members/com.adobe.symp15.library.PreviewCachingStrategyFactory",
      "members/com.adobe.symp15.utils.PreferencesService",
      "members/com.adobe.symp15.purchasing.PurchasingServiceFactory",
      "members/com.adobe.symp15.jsapi.ReadingApi",
      "members/com.adobe.symp15.jsapi.ReadingApiMediator",
      "members/com.adobe.symp15.library.operation.RegisterReceipt",
      "members/com.adobe.symp15.content.RendererFactory",
      "members/com.adobe.symp15.utils.RenditionUtils",
      "members/com.adobe.symp15.content.overlays.ScrollableFrameOverlayView",
      "members/com.adobe.symp15.utils.factories.ScrollerFactory",
      "members/com.adobe.symp15.folioview.view.ScrollView2D",
      "members/com.adobe.symp15.placeholder.SdcardBrowserActivity",
      "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder",
      "members/com.adobe.symp15.model.Section",
      "members/com.adobe.symp15.library.operation.SectionDownload",
      "members/com.adobe.symp15.library.operation.SectionUpdate",
      "members/com.adobe.symp15.library.settings.SettingsActivity",
      "members/com.adobe.symp15.jsapi.SettingsApi",
      "members/com.adobe.symp15.library.settings.SettingsFragment",
      "members/com.adobe.symp15.utils.SharedPreferencesFactory",
      "members/com.adobe.symp15.signal.SignalFactory",
      "members/com.adobe.symp15.library.operation.SignIn",
      "members/com.adobe.symp15.library.operation.SignOut",
      "members/com.adobe.symp15.utils.StorageLocation",
      "members/com.adobe.symp15.utils.StorageLocationFactory",
      "members/com.adobe.symp15.library.settings.StorageSelectorFragment",
      "members/com.nostra13.universalimageloader.utils.StorageUtils",
      "members/com.adobe.symp15.webview.InAppBrowserFragment",
      "members/com.adobe.symp15.content.overlays.SlideshowAnimator",
      "members/com.adobe.symp15.library.operation.StackDownloadManager",
      "members/com.adobe.symp15.utils.factories.StreamFactory",
      "members/com.adobe.symp15.model.Subscription",
      "members/com.adobe.symp15.library.operation.Subscribe",
      "members/com.adobe.symp15.jsapi.TransactionApi",
      "members/com.adobe.symp15.utils.concurrent.ThreadUtils",
      "members/com.adobe.symp15.folioview.toc.TocListAdapter",
      "members/com.adobe.symp15.folioview.toc.TocListView",
      "members/com.adobe.symp15.folioview.toc.TocListItemView",
      "members/com.adobe.symp15.analytics.TrackerService",
      "members/com.adobe.symp15.analytics.TrackerServiceUtils",
      "members/android.support.v4.util.TimeUtils",
      "members/com.adobe.symp15.persistence.UpgradeHelper",
      "members/com.adobe.symp15.analytics.overlays.VideoOverlayTracker",
      "members/com.adobe.symp15.content.overlays.VideoOverlayView",
      "members/com.adobe.symp15.folioview.model.VideoOverlayViewModel",
      "members/com.adobe.symp15.folioview.controller.ViewControllerFactory",
      "members/com.adobe.dps.sdk.ViewerSdkService",
      "members/com.adobe.symp15.utils.factories.ViewFactory",
      "members/com.adobe.symp15.library.operation.ViewFolio",
      "members/com.adobe.symp15.content.overlays.web.WebOverlayView",
      "members/com.adobe.symp15.WebViewActivity",
      "members/com.adobe.symp15.web.WebViewUtils",
  };
  /**
   * The same fourteen classes as the module annotation's staticInjections. Their static fields are
   * filled only when injectStatics() is called on the graph, and until then they keep their
   * default values.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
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
  };

  /**
   * Arguments in order: the members-injection keys; the static-injection classes; overrides=false,
   * so these bindings do not replace others with the same key; the empty includes; complete=true,
   * so every dependency is expected to resolve inside the graph; and library=true, so unused
   * bindings are not reported.
   */
  public ApplicationModule$$ModuleAdapter() {
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * The framework calls this when it needs a module instance and none was supplied. It uses the
   * no-argument constructor, which leaves the application field unset, so providers that read that
   * field only work when the graph is built from a module constructed with the application.
   */
  @Override
  protected com.adobe.symp15.ApplicationModule newModule() {
    return new com.adobe.symp15.ApplicationModule();
  }

  /**
   * Puts one binding per provide method, keyed by the provided type's fully qualified name.
   * this.module is the module instance the framework holds for this adapter, and every binding
   * shares it. For example, a request for android.content.Context finds
   * ProvideContextProvidesAdapter here, and its get() calls provideContext() on that shared
   * module.
   */
  @Override
  public void getBindings(Map<String, Binding<?>> bindings) {
    bindings.put("android.app.Application", new ProvideApplicationProvidesAdapter(this.module));
    bindings.put("com.adobe.symp15.MainApplication", new ProvideMainApplicationProvidesAdapter(this.module));
    bindings.put("android.content.Context", new ProvideContextProvidesAdapter(this.module));
    bindings.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(this.module));
    bindings.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(this.module));
    bindings.put("com.adobe.symp15.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(this.module));
    bindings.put("com.adobe.symp15.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(this.module));
    bindings.put("com.adobe.symp15.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(this.module));
    bindings.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(this.module));
    bindings.put("com.adobe.symp15.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(this.module));
    bindings.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(this.module));
    // The keys are all distinct, so the order of these puts has no effect on lookup.
    bindings.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(this.module));
  }

  /**
   * Binds android.app.Application to provideApplication(). It is not a singleton, so each get()
   * calls the module again, but the module returns the same stored application object every time.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Binding arguments: the provide key, no members key, singleton=false, and a description
      // used in error messages to name the method that supplies the key.
      super("android.app.Application", null, false, "com.adobe.symp15.ApplicationModule.provideApplication()");
      this.module = module;
      // The library flag lets graph validation skip this binding when no class injects it.
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Returns whatever the module holds, which is null for a module made with the no-argument
      // constructor.
      return module.provideApplication();
    }
  }

  /**
   * Hands out the same object as the Application binding but typed as MainApplication, so classes
   * can request the subclass and reach its own methods.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      super("com.adobe.symp15.MainApplication", null, false, "com.adobe.symp15.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      // Delegates straight to the module and does no caching of its own.
      return module.provideMainApplication();
    }
  }

  /**
   * Any class that requests a plain Context receives the application object. The
   * ApplicationOpenHelper binding below depends on this key.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", null, false, "com.adobe.symp15.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * Exposes the application's own graph, so injected classes can fetch or inject further objects
   * at runtime.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", null, false, "com.adobe.symp15.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // The module reads the graph from the application on each call, so the result is whatever
      // the application reports at that moment.
      return module.provideGraph();
    }
  }

  /**
   * Not a singleton, so every injection reads the resources from the application again.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", null, false, "com.adobe.symp15.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Singleton binding with one dependency, the Context key. The framework links bindings before it
   * serves them, so attach has filled appContext by the time get() runs.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;

    /**
     * The resolved Context binding. It is set in attach and is null until linking has run.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // singleton=true matches @Singleton on the module method, so the database helper is obtained
      // and injected once per graph.
      super("com.adobe.symp15.persistence.ApplicationOpenHelper", null, true, "com.adobe.symp15.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Looks up the binding by its key string and passes ApplicationModule.class as the
      // requester, which error messages name if Context cannot be resolved.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists Context as a get-dependency so graph validation checks it. No members-injection
      // dependencies are added.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Resolves the Context first and then hands it to the module, which fetches the helper and
      // injects it.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Singleton binding for the DownloadManager type. The module decides which implementation is
   * built, so injecting classes depend only on this type.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      super("com.adobe.symp15.library.operation.DownloadManager", null, true, "com.adobe.symp15.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public DownloadManager get() {
      // Because the binding is a singleton, the framework calls this once and reuses the result.
      return module.provideDownloadManager();
    }
  }

  /**
   * Singleton binding, so every class that injects AnimatorSetFactory shares one factory object.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("com.adobe.symp15.content.overlays.AnimatorSetFactory", null, true, "com.adobe.symp15.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Singleton binding that caches the system connectivity service once per graph instead of asking
   * the system on each injection.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      super("android.net.ConnectivityManager", null, true, "com.adobe.symp15.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Singleton binding whose implementation depends on a setting. get() needs SettingsService
   * resolved first because the module chooses the provider from one of its values.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;

    /**
     * The resolved SettingsService binding, filled in attach.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.adobe.symp15.auth.AuthenticationProvider", null, true, "com.adobe.symp15.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // SettingsService is not bound by this adapter, so the linker must find it elsewhere in the
      // graph. If it cannot, linking fails and names ApplicationModule as the requester.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reported so that validation checks the SettingsService dependency before the graph is
      // used.
      getBindings.add(settingsService);
    }

    @Override
    public AuthenticationProvider get() {
      // Passes the current settings object into the module. The singleton scope then keeps the
      // first provider chosen for the rest of the graph's life.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * Singleton scope matters here because the module method configures the process-wide image
   * loader. Running it once per graph keeps that setup from being repeated.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.adobe.symp15.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ImageLoader get() {
      // Returns the loader after the module has configured it.
      return module.provideImageLoader();
    }
  }

  /**
   * Singleton binding, so the whole graph shares one pool. Without the scope, each injection would
   * create a fresh pool of six threads.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      super("java.util.concurrent.ScheduledExecutorService", null, true, "com.adobe.symp15.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // The module builds the pool on the first call, and the framework reuses it afterwards.
      return module.provideScheduledExecutor();
    }
  }
}
