/*
 * Drives the on-screen view of one folio. The constructor builds a drawer layout, and the first
 * size report from the folio view creates a horizontally snapping scroll view that has one
 * article-wide chunk per article and is scaled to fit. Scroll movement is turned into a new
 * ScrollPosition on the folio, and the folio's position-change signal flows back through
 * handleScrollPositionChange, which toggles immediate visibility, invalidates lifecycle windows
 * and re-scrolls when another sender made the change. updateContentLifecycleWindows walks outward
 * from the focus article, hands window locations to article controllers, budgets memory in
 * location order and sets lifecycle states. Article controllers live in two index-keyed sparse
 * arrays, loaded and unloaded, and move between them instead of being rebuilt.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.analytics.AnalyticsFolioController;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.toc.TocListView;
import pl.welnelix.gdynia.android.folioview.view.FolioDrawerLayout;
import pl.welnelix.gdynia.android.folioview.view.FolioView;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.collection.SignalingArrayList;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.CollectionUtils;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.DpsIterator;
import pl.welnelix.gdynia.android.utils.concurrent.CalledFromWrongThreadException;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * Manages the view of a whole folio: a horizontally scrolling view holding one ArticleViewController per
 * article, and the content lifecycle windows of those controllers.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {

    /**
     * Sizes the per-location controller array, which is indexed by WindowLocation ordinal.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    /**
     * These are package-private so the injection adapter can assign them. The constructor fills
     * them before it uses any of them.
     */
    @Inject ViewFactory                _viewFactory;
    @Inject ViewControllerFactory      _controllerFactory;
    @Inject FolioViewUtils             _folioViewUtils;
    @Inject DeviceUtils                _deviceUtils;
    @Inject SettingsService            _settingsService;
    @Inject NavigationController       _navController;
    @Inject AnalyticsFolioController   _analyticsFolioController;
    @Inject ActivityLifecycleService   _activityLifecycleService;
    @Inject MemoryManager              _memoryManager;
    @Inject ThreadUtils                _threadUtils;
    @Inject FolioViewModel             _folioViewModel;
    @Inject MediaPlaybackManager       _mediaManager;

    private Folio              _folio                   = null;
    /**
     * Article indexes that were last set immediately visible, so the next visibility change can
     * hide the ones that left the viewport.
     */
    private HashSet<Integer>   _lastVisibleWindowSet    = new HashSet<Integer>();
    private Context            _context                 = null;
    private ScrollView2D       _scrollView              = null;
    private float              _folioScale              = 1f;

    /**
     * Set when an update is requested while a memory pass is active. The running pass then repeats
     * itself once it ends.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _activityPaused             = false;
    /**
     * Only the latest scroll change that arrives while paused is kept, because each new one
     * overwrites the previous one.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * Window locations not yet claimed during the current pass. Each controller that claims
     * locations removes them from this set.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * Controller that owns each window location in the current pass, by ordinal. It is cleared at
     * the start of every pass, and a second claim on a location throws.
     */
    private final ArticleViewController[] _controllerAtWindowLocation
            = new ArticleViewController[WINDOW_LOCATION_LENGTH];

    // signal handlers

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler
            = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> data) {
            handleScrollPositionChange(data);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only the folio activity counts, and only before onDestroy clears _folio.
            if (activity instanceof FolioActivity) {
                if(_folio != null) {
                    _activityPaused = true;
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                if (_folio != null) {
                    _activityPaused = false;
                    // Replays the stored change after resume and then clears it, so it runs only
                    // once.
                    if (_scrollChangeWhilePaused != null) {
                        handleScrollPositionChange(_scrollChangeWhilePaused);
                        _scrollChangeWhilePaused = null;
                    }
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Cleanup handlers
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                // Each handler registered in initializeViews is removed here. The folio's position
                // handler is removed separately in onDestroy.
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Registered on the memory manager's invalidate-reserved-memory signal in
            // initializeViews, and always recomputes windows for the folio's current position.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    /**
     * Read once from settings in the constructor. A missing setting means false.
     */
    private final boolean _scaleHtmlArticlesToFill;

    /**
     * Assigned only in fill mode, by layoutFolioScrollView, so it is still null before the first
     * layout.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * Sparse array from an article's index within its Folio to the View Controller that manages it. Does not include
     * disabled ArticleViewControllers.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;

    /**
     * Maintains a sparse array of reusable view controllers that have been disabled, indexed on the controller's
     * associated article's index.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;

    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;
    private final FolioView _folioView;

    /**
     * Both arguments are required. The scroll view is not created here, because it needs the
     * view's real size, which arrives later through the size-changed listener.
     */
    FolioViewController(Folio folio, Context context) {
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Injection must come first: the settings lookup and the view factory calls below use
        // injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _folio = folio;

        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        _drawerLayout = _viewFactory.createFolioView(context);
        _tocView = (TocListView)_drawerLayout.findViewById(R.id.toc_list);
        _folioView = (FolioView)_drawerLayout.findViewById(R.id.folio_view);
        // Called on every size change. Only the first call builds the scroll view.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                initializeViews(w, h);
            }
        });

        // Removed again in onDestroy.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    @SuppressWarnings("deprecation")
    private void initializeViews(int w, int h) {
        // A later size change, such as a rotation, only logs and leaves the scale and layout as
        // they were.
        if (_scrollView == null) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            // Index 0 places the scroll view beneath the folio view's other children.
            _folioView.addView(_scrollView, 0);

            // Layout runs before any scrolling, because scrolling reads the folio dimensions and
            // scale set here.
            layoutFolioScrollView(w, h);

            // Set the scroll position to the current place rather than letting it scroll to focus by default
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                // At the beginning, it should show the first article in normal binding or the last
                // article in right binding
                if (_folio.isRightBinding()) {
                    Article newFocusArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(newFocusArticle);
                } else {
                    Article newFocusArticle = _folio.getArticles().get(0);
                    _navController.setFolioPosition(newFocusArticle);
                }
            } else {
                // Otherwise move to the current position in the scroll view
                scrollToCurrentPosition();
            }

            // These subscriptions are added only on the first layout and are removed by the
            // destroyed handler.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);

            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

            // Initialize the lifecycle windows
            _memoryManager.onLifecycleWindowsInvalidated();


        } else {
            // Nothing is rebuilt on this path.
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> data) {
        // While paused, the message is stored instead of handled, and the resume handler replays
        // it.
        if (_activityPaused) {
            // wait until unpause, ignore view while paused
            _scrollChangeWhilePaused = data;
            return;
        }

        ScrollPosition oldPos = data.getOldValue();
        ScrollPosition newPos = data.getNewValue();

        // Visibility is refreshed only when an edge of the viewport range moves. For example,
        // going from first/last 2..3 to 3..4 shows article 4 and hides article 2.
        if (oldPos.getFirstIndex() != newPos.getFirstIndex() ||
            oldPos.getLastIndex() != newPos.getLastIndex()) {
            // If the scroll position has changed such that the first articleIndex or the last articleIndex
            // in the viewport have changed, we take action immediately to set the visibility of the views.
            handleImmediateVisibilityChange(newPos);
        }

        // A focus change notifies media playback and then invalidates the lifecycle windows.
        if (oldPos.getFocusIndex() != newPos.getFocusIndex()) {
            _mediaManager.onFocusArticleChanged();
            _memoryManager.onLifecycleWindowsInvalidated();
        }

        // onScrollChanged sends itself as sender, so that path skips re-scrolling a view that is
        // already in place. Any other sender needs the view moved to the new focus.
        if (data.getSender() != this) {
            // Always finish the animation
            _scrollView.finishAnimation();

            // This isn't from the sub view controller, so after all this we need to scroll the ScrollView
            scrollToCurrentPosition();
        }
    }

    /**
     * Scales the main folio view's scroll view to fit the available space
     */
    private void layoutFolioScrollView(int w, int h) {
        Dimension currentDimensions;
        // In fill mode the article size equals the view size and the scale stays 1. The same size
        // is also handed to the folio.
        if (_scaleHtmlArticlesToFill) {
            _scaleHtmlArticlesToFillDimension = new Dimension(w, h);
            currentDimensions = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            currentDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }

        int width = currentDimensions.width;
        int height = currentDimensions.height;

        float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
        // Example: a 1536x2048 view with a 768x1024 folio gives both ratios as 2. With
        // ScaleUpFoliosMaximum 1.5 the scale is 1.5 and the view is 1152x1536; without the setting
        // the cap is 1, so it stays 768x1024.
        float widthRatio = (float) w / (float) currentDimensions.width;
        float heightRatio = (float) h / (float) currentDimensions.height;

        // Determine the scaling factor for the folio view.
        _folioScale = _scaleHtmlArticlesToFill
                ? 1
                : Math.min(Math.min(widthRatio, heightRatio), scaleUpFoliosMaximum);
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        int desiredWidth = Math.round(currentDimensions.width * _folioScale);
        int desiredHeight = Math.round(currentDimensions.height * _folioScale);

        // The scaled content rect always starts at the origin.
        int widthMult = 0;
        int heightMult = 0;

        Rect imageCurrentlyWitin = new Rect(widthMult, heightMult, widthMult + desiredWidth,
                heightMult + desiredHeight);

        _scrollView.setScalingFactor(_folioScale, _folioScale, imageCurrentlyWitin, true);

        // The scroll view is given the scaled size and centered in its parent, which leaves
        // letterbox space when the ratios differ.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(params);

        // One horizontal chunk per article, each one folio page wide, in a single row, with
        // snapping only along x.
        int numChunks = _folio.getArticles().size();

        _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.HORIZONTAL_ONLY, currentDimensions.width, numChunks, currentDimensions.height, 1);
    }

    private boolean getScaleHtmlArticlesToFill() {
        // Null-safe: an absent setting yields false.
        Boolean scaleHtmlArticlesToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        return scaleHtmlArticlesToFill != null && scaleHtmlArticlesToFill;
    }

    private float getScaleUpFoliosMaximum() {
        // An absent setting gives 1, and values below 1 are raised to 1, so this only limits
        // upscaling. For example, 0.5 becomes 1.
        Float fromSettings = _settingsService.getFloat("ScaleUpFoliosMaximum");
        float scaleUpMax = fromSettings == null ? 1f : fromSettings;
        return Math.max(scaleUpMax, 1f);
    }

    private void updateContentLifecycleWindows(ScrollPosition pos) {
        // Must run on the main thread because it changes views and controller state.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // Reentrancy guard: a call during an active pass only sets the flag, and the pass repeats
        // itself when it ends.
        if (!_memoryManager.isMemoryPassActive()) {
            _memoryManager.startMemoryPass();
            _remainingWindowSize.setLocationsToInitialValues();

            for (int i=0; i<_controllerAtWindowLocation.length; i++) {
                _controllerAtWindowLocation[i] = null;
            }

            // Every loaded controller starts as a candidate for disabling, and each controller
            // reached in the walk is taken out again.
            Set<ArticleViewController> disabledControllers = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            Set<ArticleViewController> visibleArticleControllers = new HashSet<ArticleViewController>();

            final SignalingArrayList<Article> articles = _folio.getArticles();

            int focusIndex = pos.getFocusIndex();

            DpsIterator<Article> iter = new DpsIterator<Article>(
                    articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

            // Track the farthest index reached on each side of the focus. These values feed the
            // stop test below.
            int highIndex = focusIndex;
            int lowIndex = focusIndex;

            while (iter.hasNext()) {
                int relIndex = iter.getIndexOfNextItem();

                if (relIndex > focusIndex) {
                    highIndex = relIndex;
                } else if (relIndex < focusIndex) {
                    lowIndex = relIndex;
                }

                Article article = iter.next();

                // Skip, rather than stop, when one side has no locations left, because the outward
                // walk still alternates to the other side.
                if (relIndex > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    continue;
                }

                if (relIndex < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    continue;
                }

                int distanceFromFocus;
                // Example: with 10 articles, focus 1 and an article index 7 in right binding, the
                // distance is 10 - 7 - 1 - 1 = 1.
                if (_folio.isRightBinding()) {
                    // In right binding the index counts from the end of the folio, so it is swapped back
                    // when determining the distance.
                    distanceFromFocus = articles.size() - article.getIndex() - 1 - focusIndex;
                } else {
                    distanceFromFocus = article.getIndex() - focusIndex;
                }

                // Uses the list position as the controller key. The article counts as the focus
                // article only at distance 0.
                ArticleViewController viewController =
                        getArticleController(article, relIndex, distanceFromFocus, distanceFromFocus == 0);

                // make sure this controller isn't disabled.
                disabledControllers.remove(viewController);

                WindowSize enabledWindowSize = viewController.getWindowSize();

                // The focus article may take any remaining location and always takes IN_VIEW.
                // Articles on either side may take only the remaining locations on their own side.
                if (relIndex == focusIndex) {
                    enabledWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                    enabledWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                }
                else if (relIndex > focusIndex) {
                    enabledWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                }
                else {
                    enabledWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                viewController.updateWindowSize(enabledWindowSize);

                // subtract the taken locations from the remaining window size
                _remainingWindowSize.disableFrom(enabledWindowSize);

                // update the store of items by their acquired window locations

                for (WindowLocation location : WindowLocation.values()) {
                    if (enabledWindowSize.get(location)) {
                        final int locationIndex = location.ordinal();
                        if (_controllerAtWindowLocation[locationIndex] != null) {
                            throw new IllegalStateException(
                                    "Article controller was not null at location " + location);
                        } else {
                            _controllerAtWindowLocation[locationIndex] = viewController;
                        }
                        // A controller counts as visible once it owns at least one location.
                        visibleArticleControllers.add(viewController);
                    }
                }

                // The focus stops the walk only when nothing is left. A side article stops it when
                // its own side is exhausted and the other side has no locations left or has
                // reached the list end. For example, with lowIndex 0 and no right locations left,
                // the walk stops.
                boolean stopIterating;
                if(relIndex == focusIndex) {
                    stopIterating = !_remainingWindowSize.containsEnabledWindowLocation();
                } else if (relIndex > focusIndex) {
                    stopIterating = !_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
                            (lowIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation());
                } else { // relIndex < focusIndex
                    stopIterating = !_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
                            (highIndex >= articles.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation());
                }

                if (stopIterating) {
                    break;
                }

            }

            // disable any disabled view controllers
            for (ArticleViewController vc : disabledControllers) {
                // Loaded controllers the walk did not reach are moved to the unloaded array.
                disableArticleController(vc);
            }

            // Every visible controller is told an update is starting before any of them gets a new
            // distance or lifecycle state.
            for (ArticleViewController vc : visibleArticleControllers) {
                vc.onLifecycleUpdateStarting();
            }

            for (ArticleViewController vc : visibleArticleControllers) {
                int distanceFromFocus = vc.getIndex() - focusIndex;
                vc.setDistanceFromFocusArticle(distanceFromFocus, distanceFromFocus == 0);
                if (distanceFromFocus != 0) {
                    // Articles that are not in focus go back to their default scale.
                    vc.setArticleScaleToDefault();
                }
            }

            int memoryLimitIndex;
            // Locations are charged to the memory budget in ordinal order, so the enum's
            // declaration order sets the priority. If the estimate fails at ordinal 3, ordinals 0
            // to 2 keep their states and 3 onward become FAR.
            for (memoryLimitIndex = 0; memoryLimitIndex < WINDOW_LOCATION_LENGTH; memoryLimitIndex++) {
                if (_controllerAtWindowLocation[memoryLimitIndex] != null) {
                    WindowLocation location = WindowLocation.values()[memoryLimitIndex];
                    if (!_controllerAtWindowLocation[memoryLimitIndex].addMemoryEstimate(location)) {
                        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the"
                                + " memory estimates. Setting FAR on all remaining content starting"
                                + " with window location %s", location);
                        break;
                    }
                }
            }

            // FAR is applied before the in-budget states. A controller that owns locations on both
            // sides of the limit therefore gets its in-budget states last.
            for(int i=memoryLimitIndex; i<WINDOW_LOCATION_LENGTH; i++) {
                ArticleViewController vc = _controllerAtWindowLocation[i];
                if (vc != null) {
                    WindowLocation location = WindowLocation.values()[i];
                    vc.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
                }
            }

            for(int i=0; i<memoryLimitIndex; i++) {
                ArticleViewController vc = _controllerAtWindowLocation[i];
                if (vc != null) {
                    WindowLocation location = WindowLocation.values()[i];
                    vc.setContentLifecycle(location, location.getLifecycleState());
                }
            }

            // The pass must end before the rerun below, or the recursive call would see it as
            // active and only set the flag again.
            _memoryManager.endMemoryPass();

            // Run the update again if the windows were invalidated while this pass was active.
            if (_needsLifecycleWindowUpdate) {
                _needsLifecycleWindowUpdate = false;

                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current " +
                        "lifecycle window update. Changing windows again.");

                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        } else {
            _needsLifecycleWindowUpdate = true;
        }
    }

    /**
     * Swaps in a fresh set and removes each index still in view from the old one. What remains in
     * the old set is hidden, so previous {2,3} with new range 3..4 hides only 2.
     */
    private void handleImmediateVisibilityChange(ScrollPosition currentScroll) {
        HashSet<Integer> lastVisibleArticles = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        SignalingArrayList<Article> articles = _folio.getArticles();

        for (int i = currentScroll.getFirstIndex(); i <= currentScroll.getLastIndex(); i++) {
            // Controllers in view are created or re-enabled here if needed, even before the
            // lifecycle pass.
            ArticleViewController controller = getArticleController(articles.get(i), i, i - currentScroll.getFocusIndex(), true);
            controller.setImmediateVisibility(true);
            lastVisibleArticles.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        for (int index : lastVisibleArticles) {
            // Only loaded controllers are hidden. An index whose controller was already disabled
            // is skipped.
            ArticleViewController controller = _loadedArticleControllers.get(index);

            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    // region ScrollListener

    @Override
    public void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
        // The focus only moves once both viewport edges are past the current focus article.
        int leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        ScrollPosition currentScrollPosition = _folio.getScrollPosition();
        int newFocusIndex = currentScrollPosition.getFocusIndex();

        // Example with focus 3: chunks 4..4 move the focus to 4, 3..4 keep it at 3, and 1..2 move
        // it back to 2.
        if (leftChunkIndex >= newFocusIndex && rightChunkIndex > newFocusIndex) {
            newFocusIndex = leftChunkIndex;
        } else if (leftChunkIndex < newFocusIndex && rightChunkIndex <= newFocusIndex) {
            newFocusIndex = rightChunkIndex;
        }

        ScrollPosition newPos = new ScrollPosition(x, leftChunkIndex, rightChunkIndex, newFocusIndex);
        // Sending this as sender tells handleScrollPositionChange not to scroll the view back.
        _folio.setScrollPosition(newPos, this, false);
    }

    // endregion ScrollListener

    public View getView() {
        // The drawer layout holds both the table-of-contents list and the folio view.
        return _drawerLayout;
    }

    /**
     * Clearing _folio makes the activity pause and resume handlers ignore later signals.
     */
    public void onDestroy() {
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        if(_tocView != null) {
            _tocView.onDestroy();
        }

        // Iterates a clone because disableArticleController removes entries from the loaded array
        // during the loop.
        SparseArray<ArticleViewController> clone = _loadedArticleControllers.clone();
        for(int i=0; i<clone.size(); i++) {
            ArticleViewController vc = clone.valueAt(i);

            // Disable our ArticleViewController
            disableArticleController(vc);
        }
        clone.clear();

        // Analytics is told that the folio is being removed only after every controller is
        // disabled.
        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /**
     * Disables the specified controller and moves it from the loaded to the unloaded controllers, so that this
     * controller isn't managing the same content as a newly created controller for the same article.
     */
    private void disableArticleController(ArticleViewController vc) {
        // The controller's content is removed before the bookkeeping checks. Each index may sit in
        // at most one of the two arrays, and a breach throws.
        vc.removeContentAndDisableController();
        final int controllerIndex = vc.getIndex();
        final ArticleViewController currentControllerAtThatIndex = _loadedArticleControllers.get(controllerIndex);
        if (currentControllerAtThatIndex == null) {
            throw new IllegalStateException(
                    "Cannot remove article at index " + controllerIndex + ". Controller not found.");
        }
        _loadedArticleControllers.remove(controllerIndex);
        final ArticleViewController existingUnloadedController =
                _unloadedArticleControllers.get(controllerIndex);
        if (existingUnloadedController != null) {
            throw new IllegalStateException("We already created a controller for article with index " +
                    controllerIndex);
        }
        _unloadedArticleControllers.put(controllerIndex, vc);
    }

    /**
     * @return  the view controller managing this article's view
     */
    private ArticleViewController getArticleController(Article at, int index, int distanceFromFocus,
                                                       boolean isFocusArticle) {
        // Lookup order is loaded, then unloaded, then a new controller. Only a reused controller
        // gets its distance reset here; an already loaded one only gets its boundary page updated.
        ArticleViewController vc = _loadedArticleControllers.get(index);
        if (vc == null) {
            // not loaded; reuse an unloaded controller or create a new one
            vc = _unloadedArticleControllers.get(index);
            if (vc == null) {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, at.getId());

                vc = _controllerFactory.createArticleController(
                        at, index, _context, distanceFromFocus, isFocusArticle, _folioScale,
                        _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);
                RelativeLayout.LayoutParams rlp;
                Dimension current = _folioViewUtils.getCurrentFolioDimensions(_folio);
                if (_scaleHtmlArticlesToFill) {
                    rlp = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
                    // Each article sits one page width further right. For example, width 768 at
                    // index 3 gives a left margin of 2304.
                    rlp.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
                } else {
                    rlp = new RelativeLayout.LayoutParams(current.width, current.height);
                    rlp.leftMargin = current.width * index;
                }
                // The view id is the article index.
                vc.getView().setId(index);
                _scrollView.addView(vc.getView(), rlp);

                updateFlattenedArticlePosition(vc, distanceFromFocus);

            } else {
                _unloadedArticleControllers.remove(index);
                vc.enableController();
                updateFlattenedArticlePosition(vc, distanceFromFocus);
                vc.setDistanceFromFocusArticle(distanceFromFocus, isFocusArticle);
            }

            _loadedArticleControllers.put(index, vc);
        } else {
            updateFlattenedArticlePosition(vc, distanceFromFocus);
        }

        return vc;
    }

    /**
     * Moves a horizontal article that is not in focus to its boundary page: the last page when it is left of
     * the focus article, the first page when it is right of it.
     */
    private void updateFlattenedArticlePosition(ArticleViewController vc, int articleDistanceFromFocus) {

        // Only articles with a horizontal layout are moved. An article left of the focus shows its
        // last page and one right of it shows its first page, so that page is the one adjacent to
        // the focus.
        if (articleDistanceFromFocus == 0) {
            // Nothing to update for the focus article.
            return;
        }

        Article at = vc.getArticle();

        if (articleDistanceFromFocus < 0 &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(at, null) == LayoutType.HORIZONTAL) {

            // the left side. need to update the last page offset
            _navController.setArticlePosition(at, NavigationController.ArticleBoundary.LAST);
        } else if (articleDistanceFromFocus > 0 &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(at, null) == LayoutType.HORIZONTAL) {
            // the right side. need to update the first page offset
            _navController.setArticlePosition(at, NavigationController.ArticleBoundary.FIRST);
        }

    }

    private void scrollToCurrentPosition()
    {
        Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        final ScrollPosition currentScrollPosition = _folio.getScrollPosition();

        // Scrolls to the focus chunk's unscaled offset. For example, width 768 with focus 3 gives
        // x = 2304.
        int scrollToX = dimensions.width * currentScrollPosition.getFocusIndex();
        _scrollView.scrollToScaledPosition(scrollToX, 0);
    }
}
