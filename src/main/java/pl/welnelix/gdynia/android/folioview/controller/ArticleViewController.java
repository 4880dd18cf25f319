/*
 * Controls one article's view, placing either a placeholder info view or a content controller's
 * view inside an ArticleView container. The constructor injects dependencies through the
 * application graph and creates the container; initContentViews then shows content built from the
 * loaded manifest or from cached article data, subscribes to the article's change signal, and
 * inflates the info view if no content exists yet. When a batch of changes includes
 * "isArticleManifestLoaded", the handler drops the cached data and posts displayArticleContent to
 * the UI thread, which swaps out the info view once tiles exist. Lifecycle, visibility,
 * window-size and memory calls are forwarded to the content controller, with fallbacks while it is
 * null.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities;
import pl.welnelix.gdynia.android.folioview.view.ArticleInfoView;
import pl.welnelix.gdynia.android.folioview.view.ArticleView;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * This class is the intermediary between the view and the model for each
 * Article in a Folio. Specifically, it handles:
 *    - updating the view when the model changes
 *    - creating the content views when content is ready to be shown
 */
public class ArticleViewController {
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ArticleCacheUtilities _articleCacheUtilities;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    NavigationController _navController;
    private Article _article = null;
    private int _index = -1;
    private ArticleDescriptor _cachedArticle = null;
    private Context _context = null;
    /**
     * Stays null until displayArticleContent finds tiles for the article; most forwarding methods
     * do nothing while it is null.
     */
    private ArticleContentViewController _contentController = null;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    private WindowSize _windowSize = new WindowSize();

    private float _scale = 1f;

    /**
     * Non-null only while the placeholder is shown; displayArticleContent clears it when the
     * content view replaces it.
     */
    private ArticleInfoView _articleInfoView;

    /**
     * Display runs before the memory manager is notified, so the notification comes after a
     * content controller may have just been created.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            displayArticleContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };
    private final ArticleView _articleView;

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Article>> signalMessage) {
                    // Only the first "isArticleManifestLoaded" entry in a batch is handled, after
                    // which the method returns; changes to other properties are ignored.
                    for (PropertyChange change : signalMessage) {
                        if (!change.getPropertyName().equals("isArticleManifestLoaded")) {
                            continue;
                        }

                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded",
                                change.getChangedObject());
                        //Reset the Right Binding folio position once the article manifest is loaded.
                        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) &&
                                _article.getFolio().isRightBinding()) {
                            resetRightBindingPositionToBeginning();
                        }

                        // Clearing the cached data first means a content controller created by the
                        // posted display receives null instead of the cached descriptor.
                        _cachedArticle = null;
                        // View changes are posted to the UI thread through the shared runnable
                        // instead of running inside the handler.
                        _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                        return;
                    }
                }
            };

    ArticleViewController(Article article, int index, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale,
            Dimension scaleHtmlArticlesToFillDimension) {
        // The arguments are checked before injection, so a rejected article is never subscribed
        // to.
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Must come before createArticleView, because _viewFactory and the other injected fields
        // are null until this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_context);

        // Runs last because it needs the container and every field set above.
        initContentViews();
    }

    private void initContentViews() {
        _cachedArticle = null;
        boolean articleManifestLoaded = _article.isArticleManifestLoaded();
        // Cached data is read only when the manifest is missing and may come back null; with
        // neither a manifest nor a cache, nothing is displayed here and the info view is shown
        // below.
        if (!articleManifestLoaded) {
            final File root = _article.getRoot();
            _cachedArticle = _articleCacheUtilities.readCachedArticleData(root);
        }

        if (articleManifestLoaded || _cachedArticle != null) {
            displayArticleContent();
        }

        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) &&
                _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }

        // Subscribing after the first display leaves a window in which the manifest can finish
        // loading unseen; the recheck below covers that case.
        addSignalHandlers();

        //this condition can only occur if the article's manifest was loaded at some point
        //during addSignalHandlers method
        if (!articleManifestLoaded && _article.isArticleManifestLoaded()) {
            _cachedArticle = null;
            displayArticleContent();
        }

        // Show the info view until the content can be displayed
        synchronized (this) {
            // Runs under the same lock as the swap in displayArticleContent, so the info view is
            // added only while no content controller exists.
            if (!_article.isArticleManifestLoaded() && _contentController == null) {
                final LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent and then added to the container explicitly.
                _articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }

    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    private void resetRightBindingPositionToBeginning() {
        // LAST is chosen only for a right-binding folio whose article uses a horizontal layout; a
        // right-binding vertical article, or any left-binding one, gets FIRST.
        NavigationController.ArticleBoundary boundary = _article.getFolio().isRightBinding() &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(_article, null) == LayoutType.HORIZONTAL ?
                NavigationController.ArticleBoundary.LAST :
                NavigationController.ArticleBoundary.FIRST;
        _navController.setArticlePosition(_article, boundary);
    }

    /**
     * Updates the ArticleContent view or creates it after the manifest is loaded.
     */
    void displayArticleContent() {
        // An existing controller is refreshed; otherwise one is created only once tiles are
        // available, and with neither nothing changes.
        if (_contentController != null) {
            _contentController.updateContent();

            // While only cached data backs the content, it is kept for later refreshes.
            if (_article.isArticleManifestLoaded()) {
                //the fully loaded article replaces the cached article data
                _cachedArticle = null;
            }
        } else if (_folioViewUtils.getCurrentArticleTiles(_article, null) != null) {
            synchronized (this) {
                if (_articleInfoView != null) {
                    // The container is emptied before the content view is added, so the
                    // placeholder and the content are never shown together.
                    _articleView.removeAllViews();
                    _articleInfoView.removeContent();
                    _articleInfoView = null;
                }
                // The cached descriptor passed here is null when the manifest was already loaded.
                _contentController = _controllerFactory.createArticleContentController(
                        _article, _cachedArticle, _context, _distanceFromFocusArticle, _visibleToUser,
                        _scale, _scaleHtmlArticlesToFillDimension);

                final View view = _contentController.getView();
                _articleView.addView(view);
            }
        }
    }

    public Article getArticle() {
        return _article;
    }

    public void removeContentAndDisableController() {
        // Unsubscribing first keeps a manifest load from rebuilding content while disabled; the
        // content controller itself is kept so enableController can reuse it.
        removeSignalHandlers();
        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }

    public void enableController() {
        // Resubscribe, then display, which creates or refreshes the content controller, and only
        // then enable it, so a controller created here is enabled too.
        addSignalHandlers();
        displayArticleContent();

        if (_contentController != null) {
            _contentController.enableController();
        }
    }

    void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        // The values are stored even without a content controller, so one created later starts
        // with the current distance and visibility.
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;

        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distance, visibleToUser);
        } else if (_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(distance);
        }
    }

    void setImmediateVisibility(boolean visible) {
        // Forwards only on a real change; unlike setDistanceFromFocusArticle, the info view is not
        // notified.
        if (_visibleToUser != visible) {
            _visibleToUser = visible;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visible);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            // No article content loaded, so only one vertical slice is used.
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // With no content controller this reports true without adding an estimate.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, state);
        }
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    public View getView() {
        return _articleView;
    }
}
