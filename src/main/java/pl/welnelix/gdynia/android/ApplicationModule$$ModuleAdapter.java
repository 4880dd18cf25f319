/*
 * Connects ApplicationModule to Dagger 1's runtime graph. It hands Dagger the keys of the types
 * the graph may inject, the classes whose static fields get injected, and twelve bindings keyed by
 * type name. Each nested binding class wraps exactly one provider method of the module instance
 * that the base class holds. A binding with an argument goes through a fixed cycle: attach
 * resolves the argument's binding through the Linker, getDependencies reports it while the graph
 * is checked, and only then does get pass the resolved value to the module method. Every binding
 * is flagged as a library binding. Each binding's singleton flag matches whether its module method
 * carries @Singleton.
 */
package pl.welnelix.gdynia.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.content.overlays.AnimatorSetFactory;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.library.operation.BaseSectionDownload;
import pl.welnelix.gdynia.android.library.operation.DownloadManager;
import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.OtherFolioPart;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.model.Subscription;
import pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper;
import pl.welnelix.gdynia.android.signal.collection.SignalingArrayList;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;

/**
 * A manifest of {@code @Provides} methods and their transitive dependencies, library modules and
 * injectable types across a single application.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = { "members/pl.welnelix.gdynia.android.utils.ActivityLifecycleService", "members/pl.welnelix.gdynia.android.utils.AlertUtils", "members/pl.welnelix.gdynia.android.analytics.AnalyticsAppStartCloseMonitor", "members/pl.welnelix.gdynia.android.jsapi.AnalyticsApi", "members/pl.welnelix.gdynia.android.analytics.AnalyticsFolioController", "members/pl.welnelix.gdynia.android.analytics.AnalyticsOverlayTrackingMonitor", "members/pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper", "members/pl.welnelix.gdynia.android.model.Article", "members/pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities", "members/pl.welnelix.gdynia.android.folioview.controller.ArticleContentViewController", "members/pl.welnelix.gdynia.android.folioview.view.ArticleInfoView", "members/pl.welnelix.gdynia.android.library.operation.ArticleParse", "members/pl.welnelix.gdynia.android.folioview.controller.ArticleViewController", "members/pl.welnelix.gdynia.android.content.AssetView", "members/pl.welnelix.gdynia.android.auth.AuthenticationFragment", "members/pl.welnelix.gdynia.android.auth.AuthenticationHandler", "members/pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory", "members/pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory", "members/pl.welnelix.gdynia.android.content.overlays.BackgroundAudioService", "members/pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", "members/pl.welnelix.gdynia.android.image.BitmapFactory", "members/pl.welnelix.gdynia.android.image.BitmapPool", "members/pl.welnelix.gdynia.android.utils.BitmapUtils", "members/pl.welnelix.gdynia.android.content.overlays.ButtonOverlayView", "members/pl.welnelix.gdynia.android.configuration.SettingsService", "members/pl.welnelix.gdynia.android.utils.ConnectivityBroadcastReceiver", "members/pl.welnelix.gdynia.android.content.ContentFactory", "members/pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory", "members/pl.welnelix.gdynia.android.folioview.model.ContentViewModel", "members/pl.welnelix.gdynia.android.library.CoverGridView", "members/pl.welnelix.gdynia.android.library.CoverView", "members/pl.welnelix.gdynia.android.content.overlays.CrossfadeOverlayView", "members/pl.welnelix.gdynia.android.content.CrossfadeView", "members/pl.welnelix.gdynia.android.content.overlays.CustomVideoControls", "members/pl.welnelix.gdynia.android.content.overlays.CustomVideoView", "members/pl.welnelix.gdynia.android.jsapi.DeviceApi", "members/pl.welnelix.gdynia.android.jsapi.ConfigurationApi", "members/pl.welnelix.gdynia.android.utils.DeviceUtils", "members/pl.welnelix.gdynia.android.jsapi.DialogApi", "members/pl.welnelix.gdynia.android.entitlement.DirectEntitlementParser", "members/pl.welnelix.gdynia.android.entitlement.DirectEntitlementService", "members/pl.welnelix.gdynia.android.distribution.DistributionService", "members/pl.welnelix.gdynia.android.webview.DpsAbstractWebView", "members/pl.welnelix.gdynia.android.webview.DpsWebViewClient", "members/pl.welnelix.gdynia.android.webview.DpsWebViewGestureListener", "members/pl.welnelix.gdynia.android.webview.DpsWebViewJavascriptInterface", "members/pl.welnelix.gdynia.android.library.EntitlementBannerView", "members/pl.welnelix.gdynia.android.entitlement.EntitlementService", "members/pl.welnelix.gdynia.android.entitlement.EntitlementXmlParser", "members/pl.welnelix.gdynia.android.utils.ExternalIntentHandler", "members/pl.welnelix.gdynia.android.utils.FileUtils", "members/pl.welnelix.gdynia.android.model.Folio", "members/pl.welnelix.gdynia.android.folioview.FolioActivity", "members/pl.welnelix.gdynia.android.library.operation.FolioArchive", "members/pl.welnelix.gdynia.android.utils.FolioDescriptorUtils", "members/pl.welnelix.gdynia.android.model.FolioFactory", "members/pl.welnelix.gdynia.android.jsapi.FolioDataApi", "members/pl.welnelix.gdynia.android.library.operation.FolioDownload"
      , "members/pl.welnelix.gdynia.android.library.FolioOpenController", "members/pl.welnelix.gdynia.android.library.operation.FolioParse", "members/pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider", "members/pl.welnelix.gdynia.android.library.preview.FolioPreviewProviderDependencyFactory", "members/pl.welnelix.gdynia.android.library.operation.FolioPurchase", "members/pl.welnelix.gdynia.android.library.operation.FolioUpdate", "members/pl.welnelix.gdynia.android.folioview.controller.FolioViewController", "members/pl.welnelix.gdynia.android.folioview.model.FolioViewModel", "members/pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", "members/pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader", "members/pl.welnelix.gdynia.android.library.operation.GetFolioInfo", "members/pl.welnelix.gdynia.android.content.overlays.FullscreenVideoActivity", "members/pl.welnelix.gdynia.android.HtmlLibraryFragment", "members/pl.welnelix.gdynia.android.library.HtmlLibraryView", "members/pl.welnelix.gdynia.android.content.HtmlAssetView", "members/pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory", "members/pl.welnelix.gdynia.android.utils.HttpUtils", "members/pl.welnelix.gdynia.android.content.overlays.ImageOverlayView", "members/pl.welnelix.gdynia.android.content.overlays.ImagePanOverlayView", "members/pl.welnelix.gdynia.android.content.overlays.ImageSequenceOverlayView", "members/pl.welnelix.gdynia.android.webview.JavascriptEventToViewerGesture", "members/pl.welnelix.gdynia.android.jsapi.JsApiMediator", "members/pl.welnelix.gdynia.android.utils.JsonUtils", "members/pl.welnelix.gdynia.android.LibraryActivity", "members/pl.welnelix.gdynia.android.jsapi.LibraryApi", "members/pl.welnelix.gdynia.android.jsapi.LibraryApiMediator", "members/pl.welnelix.gdynia.android.library.model.LibraryModel", "members/pl.welnelix.gdynia.android.library.operation.LibraryUpdate", "members/pl.welnelix.gdynia.android.library.model.LibraryViewModel", "members/pl.welnelix.gdynia.android.library.operation.LoadPreview", "members/pl.welnelix.gdynia.android.logging.LoggingService", "members/pl.welnelix.gdynia.android.content.MediaPlaybackManager", "members/pl.welnelix.gdynia.android.utils.MediaUtils", "members/pl.welnelix.gdynia.android.content.MemoryManager", "members/pl.welnelix.gdynia.android.persistence.ModelObjectCache", "members/pl.welnelix.gdynia.android.content.overlays.MultiStateOverlayView", "members/pl.welnelix.gdynia.android.NativeLibraryFragment", "members/pl.welnelix.gdynia.android.folioview.controller.NavigationController", "members/pl.welnelix.gdynia.android.utils.NetworkUtils", "members/pl.welnelix.gdynia.android.utils.NotificationHelper", "members/pl.welnelix.gdynia.android.analytics.OmnitureTracker", "members/pl.welnelix.gdynia.android.library.operation.OperationFactory", "members/pl.welnelix.gdynia.android.library.operation.OperationManager", "members/pl.welnelix.gdynia.android.model.OtherFolioPart", "members/pl.welnelix.gdynia.android.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/pl.welnelix.gdynia.android.content.overlays.binding.OverlayActionTasks$ParallelActionTask", "members/pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService", "members/pl.welnelix.gdynia.android.analytics.overlays.OverlayStartTracker", "members/pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker", "members/pl.welnelix.gdynia.android.library.operation.PartDownload", "members/pl.welnelix.gdynia.android.pdf.PdfManager", "members/pl.welnelix.gdynia.android.persistence.PersistenceManager", "members/pl.welnelix.gdynia.android.library.operation.PersistenceUtils", "members/pl.welnelix.gdynia.android.library.PreviewCachingStrategyFactory", "members/pl.welnelix.gdynia.android.utils.PreferencesService", "members/pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", "members/pl.welnelix.gdynia.android.jsapi.ReadingApi", "members/pl.welnelix.gdynia.android.jsapi.ReadingApiMediator", "members/pl.welnelix.gdynia.android.library.operation.RegisterReceipt", "members/pl.welnelix.gdynia.android.content.RendererFactory", "members/pl.welnelix.gdynia.android.utils.RenditionUtils", "members/pl.welnelix.gdynia.android.content.overlays.ScrollableFrameOverlayView", "members/pl.welnelix.gdynia.android.utils.factories.ScrollerFactory", "members/pl.welnelix.gdynia.android.folioview.view.ScrollView2D", "members/pl.welnelix.gdynia.android.placeholder.SdcardBrowserActivity", "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", "members/pl.welnelix.gdynia.android.model.Section", "members/pl.welnelix.gdynia.android.library.operation.SectionDownload", "members/pl.welnelix.gdynia.android.library.operation.SectionUpdate", "members/pl.welnelix.gdynia.android.library.settings.SettingsActivity", "members/pl.welnelix.gdynia.android.jsapi.SettingsApi", "members/pl.welnelix.gdynia.android.library.settings.SettingsFragment", "members/pl.welnelix.gdynia.android.utils.SharedPreferencesFactory", "members/pl.welnelix.gdynia.android.signal.SignalFactory", "members/pl.welnelix.gdynia.android.library.operation.SignIn", "members/pl.welnelix.gdynia.android.library.operation.SignOut", "members/pl.welnelix.gdynia.android.webview.InAppBrowserFragment", "members/pl.welnelix.gdynia.android.instantviewing.InstantDownloadUtils", "members/pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils", "members/pl.welnelix.gdynia.android.content.overlays.SlideshowAnimator", "members/pl.welnelix.gdynia.android.library.operation.StackDownloadManager", "members/pl.welnelix.gdynia.android.utils.factories.StreamFactory", "members/pl.welnelix.gdynia.android.model.Subscription", "members/pl.welnelix.gdynia.android.library.operation.Subscribe", "members/pl.welnelix.gdynia.android.jsapi.TransactionApi", "members/pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", "members/pl.welnelix.gdynia.android.folioview.toc.TocListAdapter", "members/pl.welnelix.gdynia.android.folioview.toc.TocListView", "members/pl.welnelix.gdynia.android.folioview.toc.TocListItemView", "members/pl.welnelix.gdynia.android.analytics.TrackerService", "members/pl.welnelix.gdynia.android.analytics.TrackerServiceUtils", "members/android.support.v4.util.TimeUtils", "members/pl.welnelix.gdynia.android.persistence.UpgradeHelper", "members/pl.welnelix.gdynia.android.analytics.overlays.VideoOverlayTracker", "members/pl.welnelix.gdynia.android.content.overlays.VideoOverlayView", "members/pl.welnelix.gdynia.android.folioview.model.VideoOverlayViewModel", "members/pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory", "members/com.adobe.dps.sdk.ViewerSdkService", "members/pl.welnelix.gdynia.android.utils.factories.ViewFactory", "members/pl.welnelix.gdynia.android.library.operation.ViewFolio", "members/pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView", "members/pl.welnelix.gdynia.android.WebViewActivity", "members/pl.welnelix.gdynia.android.web.WebViewUtils" };
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * No included modules, so building this adapter pulls no other module into the graph.
   */
  private static final Class<?>[] INCLUDES = { };

  public ApplicationModule$$ModuleAdapter() {
    // After the injects and static-injection arrays, the flags read in order: this module does not
    // override other bindings, it is complete, and it is a library module. The last flag matches
    // library = true on ApplicationModule's annotation.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Builds the module through its no-argument constructor. That constructor does not set the
   * application reference, and most provider methods read that reference.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Registers one binding per provider method, twelve in all. Each binding is keyed by the fully
   * qualified name of the type it yields. Dagger matches requests against these strings, so a key
   * must equal the requested type's name exactly or the binding is never found. Every adapter is
   * built around the module instance held by the ModuleAdapter base class, so all of them call
   * into one shared module.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("pl.welnelix.gdynia.android.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    // Application, MainApplication and Context are three keys with three separate bindings, but
    // their module methods all return the same application object.
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Binding the ObjectGraph type lets injected classes receive the application graph itself and
    // fetch or inject further objects at run time.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.put("pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("pl.welnelix.gdynia.android.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("pl.welnelix.gdynia.android.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("pl.welnelix.gdynia.android.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    /**
     * Module whose provider method get() forwards to; it is the same instance for every binding
     * created in getBindings.
     */
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Constructor arguments in order: the provided key, no members-injection key, a singleton
      // flag of true to match @Singleton on provideScheduledExecutor, and the method name Dagger
      // reports when this binding causes an error.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "pl.welnelix.gdynia.android.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      // Marking the binding as a library binding keeps Dagger's graph validation from reporting it
      // as unused when nothing requests the executor.
      setLibrary(true);
    }

    /**
     * Because the singleton flag is set, Dagger caches the first result. The pool is created once
     * per graph and every later request gets the same executor.
     */
    @Override public ScheduledExecutorService get() {
      return module.provideScheduledExecutor();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // Singleton like the executor binding, so the image loader is configured only on the first
      // request.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "pl.welnelix.gdynia.android.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Forwards to provideImageLoader, which also initializes the process-wide ImageLoader instance
     * as a side effect of being called.
     */
    @Override public ImageLoader get() {
      return module.provideImageLoader();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Binding for the SettingsService argument. It stays null until attach runs, so get depends on
     * linking having finished first.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("pl.welnelix.gdynia.android.auth.AuthenticationProvider", null, true, "pl.welnelix.gdynia.android.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Called by the Linker while the graph is built. requestBinding looks up the SettingsService
     * key and names ApplicationModule as the requester in any error message. The cast is unchecked
     * because the linker returns a Binding of unknown type.
     */
    @Override public void attach(Linker linker) {
      settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", ApplicationModule.class);
    }

    /**
     * Reports the settings binding as a provision dependency so graph validation and cycle
     * detection can see it. The members-injection set is left untouched because this binding fills
     * no fields.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    /**
     * Gets a SettingsService from the linked binding and passes it to the module, which decides
     * which provider implementation to return. Since the binding is a singleton, that decision is
     * made once.
     */
    @Override public AuthenticationProvider get() {
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      super("android.net.ConnectivityManager", null, true, "pl.welnelix.gdynia.android.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      // Delegates to provideConnectivityManager, which takes its context from MainApplication's
      // static accessor rather than from the module's application field.
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("pl.welnelix.gdynia.android.content.overlays.AnimatorSetFactory", null, true, "pl.welnelix.gdynia.android.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The module creates a new factory with new, and the singleton flag makes every requester
     * share that one factory.
     */
    @Override public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      super("pl.welnelix.gdynia.android.library.operation.DownloadManager", null, true, "pl.welnelix.gdynia.android.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The key is the DownloadManager type while the module returns a StackDownloadManager, so
     * anything that asks for DownloadManager receives that implementation.
     */
    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Binding for the Context argument. attach resolves it through the Context key, which
     * ProvideContextProvidesAdapter serves from this same module.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper", null, true, "pl.welnelix.gdynia.android.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Requests the Context key. Within this module that key resolves to the application object
      // returned by provideContext.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the Context binding as a dependency, so the graph checks that it can be resolved
      // before this helper can be provided.
      getBindings.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // Resolves the context first, then calls the module method, which fetches the OrmLite helper
      // and injects its members. Singleton caching limits this to one call per graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // The singleton flag is false, matching provideResources, which has no @Singleton. Each
      // request calls the module again, and the module asks the application for its Resources
      // anew.
      super("android.content.res.Resources", null, false, "pl.welnelix.gdynia.android.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton: each get asks the application for its graph again and returns whatever
      // graph the application holds at that moment.
      super("dagger.ObjectGraph", null, false, "pl.welnelix.gdynia.android.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Non-singleton Context binding. The module returns the same application object on every
      // call, so all consumers still share one context.
      super("android.content.Context", null, false, "pl.welnelix.gdynia.android.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Exposes the concrete MainApplication type for requesters that need more than the
      // Application type offers.
      super("pl.welnelix.gdynia.android.MainApplication", null, false, "pl.welnelix.gdynia.android.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      // Returns the same object as the Application and Context bindings, typed as MainApplication.
      return module.provideMainApplication();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Last of the three bindings that resolve to the application object. It is not cached,
      // because the module already returns one fixed reference.
      super("android.app.Application", null, false, "pl.welnelix.gdynia.android.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      return module.provideApplication();
    }
  }
}
