/*
 * Supplies the application-wide Dagger 1 bindings: the application object under three types, its
 * resources and graph, an OrmLite database helper, a download manager, an animator factory,
 * connectivity access, an authentication provider, a configured image loader and a scheduled
 * thread pool. The module annotation also lists every class the graph may inject or fetch, and the
 * classes that receive static injection. The module keeps the MainApplication passed to its
 * constructor. Most providers read that object or the graph it owns, so the application's graph
 * must already be reachable when they run. A method marked @Singleton runs at most once per graph,
 * and its result is shared from then on.
 */
package pl.welnelix.gdynia.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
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

import pl.welnelix.gdynia.android.analytics.AnalyticsAppStartCloseMonitor;
import pl.welnelix.gdynia.android.analytics.AnalyticsFolioController;
import pl.welnelix.gdynia.android.analytics.AnalyticsOverlayTrackingMonitor;
import pl.welnelix.gdynia.android.analytics.OmnitureTracker;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.analytics.TrackerServiceUtils;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayStartTracker;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.analytics.overlays.VideoOverlayTracker;
import pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory;
import pl.welnelix.gdynia.android.auth.AuthenticationFragment;
import pl.welnelix.gdynia.android.auth.AuthenticationHandler;
import pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory;
import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.content.AssetView;
import pl.welnelix.gdynia.android.content.ContentFactory;
import pl.welnelix.gdynia.android.content.CrossfadeView;
import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.content.RendererFactory;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory;
import pl.welnelix.gdynia.android.content.overlays.AnimatorSetFactory;
import pl.welnelix.gdynia.android.content.overlays.BackgroundAudioService;
import pl.welnelix.gdynia.android.content.overlays.ButtonOverlayView;
import pl.welnelix.gdynia.android.content.overlays.CrossfadeOverlayView;
import pl.welnelix.gdynia.android.content.overlays.CustomVideoControls;
import pl.welnelix.gdynia.android.content.overlays.CustomVideoView;
import pl.welnelix.gdynia.android.content.overlays.FullscreenVideoActivity;
import pl.welnelix.gdynia.android.content.overlays.ImageOverlayView;
import pl.welnelix.gdynia.android.content.overlays.ImagePanOverlayView;
import pl.welnelix.gdynia.android.content.overlays.ImageSequenceOverlayView;
import pl.welnelix.gdynia.android.content.overlays.MultiStateOverlayView;
import pl.welnelix.gdynia.android.content.overlays.ScrollableFrameOverlayView;
import pl.welnelix.gdynia.android.content.overlays.SlideshowAnimator;
import pl.welnelix.gdynia.android.content.overlays.VideoOverlayView;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayActionTasks;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.entitlement.DirectEntitlementParser;
import pl.welnelix.gdynia.android.entitlement.DirectEntitlementService;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.entitlement.EntitlementXmlParser;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities;
import pl.welnelix.gdynia.android.folioview.controller.ArticleContentViewController;
import pl.welnelix.gdynia.android.folioview.controller.ArticleViewController;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewController;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory;
import pl.welnelix.gdynia.android.folioview.model.ContentViewModel;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.model.VideoOverlayViewModel;
import pl.welnelix.gdynia.android.folioview.toc.TocListAdapter;
import pl.welnelix.gdynia.android.folioview.toc.TocListItemView;
import pl.welnelix.gdynia.android.folioview.toc.TocListView;
import pl.welnelix.gdynia.android.folioview.view.ArticleInfoView;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.BitmapPool;
import pl.welnelix.gdynia.android.instantviewing.InstantDownloadUtils;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.jsapi.AnalyticsApi;
import pl.welnelix.gdynia.android.jsapi.ConfigurationApi;
import pl.welnelix.gdynia.android.jsapi.DeviceApi;
import pl.welnelix.gdynia.android.jsapi.DialogApi;
import pl.welnelix.gdynia.android.jsapi.FolioDataApi;
import pl.welnelix.gdynia.android.jsapi.JsApiMediator;
import pl.welnelix.gdynia.android.jsapi.LibraryApi;
import pl.welnelix.gdynia.android.jsapi.LibraryApiMediator;
import pl.welnelix.gdynia.android.jsapi.ReadingApi;
import pl.welnelix.gdynia.android.jsapi.ReadingApiMediator;
import pl.welnelix.gdynia.android.jsapi.SettingsApi;
import pl.welnelix.gdynia.android.jsapi.TransactionApi;
import pl.welnelix.gdynia.android.library.CoverGridView;
import pl.welnelix.gdynia.android.library.CoverView;
import pl.welnelix.gdynia.android.library.EntitlementBannerView;
import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.library.HtmlLibraryView;
import pl.welnelix.gdynia.android.library.PreviewCachingStrategyFactory;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.model.LibraryViewModel;
import pl.welnelix.gdynia.android.library.operation.ArticleParse;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.library.operation.BaseSectionDownload;
import pl.welnelix.gdynia.android.library.operation.DownloadManager;
import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioParse;
import pl.welnelix.gdynia.android.library.operation.FolioPurchase;
import pl.welnelix.gdynia.android.library.operation.FolioUpdate;
import pl.welnelix.gdynia.android.library.operation.GetFolioInfo;
import pl.welnelix.gdynia.android.library.operation.LibraryUpdate;
import pl.welnelix.gdynia.android.library.operation.LoadPreview;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.library.operation.OperationManager;
import pl.welnelix.gdynia.android.library.operation.PartDownload;
import pl.welnelix.gdynia.android.library.operation.PersistenceUtils;
import pl.welnelix.gdynia.android.library.operation.RegisterReceipt;
import pl.welnelix.gdynia.android.library.operation.SectionDownload;
import pl.welnelix.gdynia.android.library.operation.SectionUpdate;
import pl.welnelix.gdynia.android.library.operation.SignIn;
import pl.welnelix.gdynia.android.library.operation.SignOut;
import pl.welnelix.gdynia.android.library.operation.StackDownloadManager;
import pl.welnelix.gdynia.android.library.operation.Subscribe;
import pl.welnelix.gdynia.android.library.operation.ViewFolio;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProviderDependencyFactory;
import pl.welnelix.gdynia.android.library.settings.SettingsActivity;
import pl.welnelix.gdynia.android.library.settings.SettingsFragment;
import pl.welnelix.gdynia.android.logging.LoggingService;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.OtherFolioPart;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.model.Subscription;
import pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.persistence.UpgradeHelper;
import pl.welnelix.gdynia.android.placeholder.SdcardBrowserActivity;
import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.signal.collection.SignalingArrayList;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.AlertUtils;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.ConnectivityBroadcastReceiver;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.FolioDescriptorUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.JsonUtils;
import pl.welnelix.gdynia.android.utils.MediaUtils;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.NotificationHelper;
import pl.welnelix.gdynia.android.utils.PreferencesService;
import pl.welnelix.gdynia.android.utils.RenditionUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ScrollerFactory;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;
import pl.welnelix.gdynia.android.web.WebViewUtils;
import pl.welnelix.gdynia.android.webview.DpsAbstractWebView;
import pl.welnelix.gdynia.android.webview.DpsWebViewClient;
import pl.welnelix.gdynia.android.webview.DpsWebViewGestureListener;
import pl.welnelix.gdynia.android.webview.DpsWebViewJavascriptInterface;
import pl.welnelix.gdynia.android.webview.InAppBrowserFragment;
import pl.welnelix.gdynia.android.webview.JavascriptEventToViewerGesture;

@dagger.Module(
        injects = {

                ActivityLifecycleService.class,
                AlertUtils.class,
                AnalyticsAppStartCloseMonitor.class,
                AnalyticsApi.class,
                AnalyticsFolioController.class,
                AnalyticsOverlayTrackingMonitor.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleCacheUtilities.class,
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
                ConnectivityBroadcastReceiver.class,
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
                InAppBrowserFragment.class,
                InstantDownloadUtils.class,
                InstantViewingUtils.class,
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
                WebViewUtils.class
        },
        library = true,
        staticInjections = {
                BitmapFactory.class,
                FolioViewUtils.class,
                BaseFolioDownload.class,
                BaseSectionDownload.class,
                FolioArchive.class,
                Article.class,
                Folio.class,
                OtherFolioPart.class,
                Section.class,
                SignalingHashMap.class,
                SignalingArrayList.class,
                Subscription.class,
                ARApp.class
        }
)
/**
 * Used by dagger to provide dependencies based on this module
 */
public class ApplicationModule {

    // The application object returned by the application, context and main-application providers,
    // and the route to the application graph. It is assigned only in the one-argument constructor
    // and is never changed afterward. The no-argument constructor leaves it null.
    private MainApplication _app;

    // Binds the module to a running application. The argument is stored without checks, so passing
    // null makes every provider that dereferences the field throw NullPointerException.
    public ApplicationModule(MainApplication app)
    {
        _app = app;
    }
    public ApplicationModule()
    {
        // empty constructor, for the adapter
    }


    // Returns the stored application typed as Application. There is no @Singleton here, but every
    // call returns the same reference anyway.
    @Provides
    Application provideApplication()
    {
        return _app;
    }
    @Provides
    MainApplication provideMainApplication()
    {
        return _app;
    }

    // The application also serves as the Context, so anything injected with a Context receives the
    // application-level one.
    @Provides
    Context provideContext()
    {
        return _app;
    }
    // Hands out the graph the application owns, letting injected classes look up or inject further
    // objects at run time. The graph is read fresh on each request.
    @Provides
    ObjectGraph provideGraph()
    {
        return _app.getApplicationGraph();
    }

    // Reads Resources from the application on each request rather than caching them.
    @Provides
    Resources provideResources()
    {
        return _app.getResources();
    }

    // Singleton database helper built through OrmLite's OpenHelperManager using the injected
    // Context. The graph's Context key resolves to the application object, so the helper is tied
    // to the application context.
    @Provides @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext)
    {
        // Registers ApplicationOpenHelper as the class the manager creates, before the helper is
        // requested.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // getHelper returns the manager's shared helper for this context and creates it on the
        // first call. OrmLite counts each getHelper call, and this singleton provider makes
        // exactly one.
        @SuppressWarnings("unchecked")
        ApplicationOpenHelper openHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);

        // now use it to inject some dependencies
        _app.getApplicationGraph().inject(openHelper);
        // Before being returned, the helper is member-injected through the application graph, so
        // callers receive it with its @Inject fields already set. ApplicationOpenHelper appears in
        // the injects list, which is what allows the graph to inject it.
        return openHelper;
    }

    @Provides @Singleton
    DownloadManager provideDownloadManager()
    {
        // StackDownloadManager, built once with the application, is the implementation every
        // DownloadManager requester receives.
        return new StackDownloadManager(_app);
    }

    @Provides @Singleton
    AnimatorSetFactory provideAnimatorSetFactory()
    {
        // A plain factory created with new and shared through @Singleton.
        return new AnimatorSetFactory();
    }

    @Provides @Singleton
    ConnectivityManager provideConnectivityManager()
    {
        // Reads the context through MainApplication's static accessor, not the stored field, and
        // casts the result of the generic system-service lookup to ConnectivityManager. Because
        // the method is a singleton, the lookup happens once.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    // Supply different authentication providers based on the current settings.
    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService)
    {
        // isAdobeContentViewer selects DistributionService; otherwise EntitlementService is used.
        // Both are fetched from the application graph, so they arrive fully injected. With
        // @Singleton the choice is made only on the first request. If the setting changes later,
        // the graph keeps handing out the provider chosen first.
        return settingsService.isAdobeContentViewer()
                ? _app.getApplicationGraph().get(DistributionService.class)
                : _app.getApplicationGraph().get(EntitlementService.class);
    }

    @Provides
    @Singleton
    ImageLoader provideImageLoader()
    {
        // Uses the static application context, which also decides the per-app cache directory used
        // below.
        final Context context = MainApplication.getAppContext();
        // Default display options cache images on disc and not in memory, so repeated loads of an
        // image read it from the disc cache.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisc(true)
            .cacheInMemory(false)
            .build();
        // A thread priority of NORM_PRIORITY - 2 works out to 5 - 2 = 3, so loader threads run
        // below normal priority. The disc cache has no size limit and lives in the app's own cache
        // directory.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .defaultDisplayImageOptions(imageOptions)
            .discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context),
                    new Md5FileNameGenerator() {
                        // Overrides cache file naming so the query string is left out of the hash.
                        // For example, a URI ending in a.jpg?v=1 and the same URI ending in
                        // a.jpg?v=2 both hash the part up to a.jpg and therefore share one cache
                        // file.
                        @Override
                        public String generate(String imageUri) {
                            // drop the query part of the uri before hashing
                            int queryStart = imageUri.indexOf("?");
                            // indexOf returns -1 when the URI has no '?', in which case the whole
                            // URI is hashed. Otherwise everything from the first '?' onward is cut
                            // off before hashing.
                            return super.generate(queryStart >= 0 ? imageUri.substring(0, queryStart) : imageUri);
                        }
                    }))
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();
        // The LIFO processing order runs the most recently queued image task first. init
        // configures the library's process-wide ImageLoader; because this provider is a singleton,
        // that happens once per graph.
        ImageLoader.getInstance().init(configuration);
        // Returns the same global instance that was just initialized, so code that calls
        // ImageLoader.getInstance() directly shares this configuration.
        return ImageLoader.getInstance();
    }

    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutor()
    {
        // Six core threads stay in the pool. Executors.newScheduledThreadPool keeps them alive
        // while idle, and tasks beyond six wait in the pool's queue until a thread frees up.
        int corePoolSize = 6;
        // Threads come from ThreadUtils' named factory under the label ScheduledExecutor. As a
        // singleton, this one pool is shared by every requester for the life of the graph.
        return Executors.newScheduledThreadPool(corePoolSize, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
}
