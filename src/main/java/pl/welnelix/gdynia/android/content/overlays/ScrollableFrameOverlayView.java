/*
 * Turns a scrollable frame overlay into a view: a ScrollView2D the size of the frame's bounds that
 * holds child overlay views placed inside a larger scrollable region. The children are built
 * lazily, on the first of onInView, onNear, onFar or onOutside to reach the lifecycle delegate.
 * Every lifecycle call is then passed on to the children in list order. The frame's ready state
 * follows the children through a ContentReadyHandler. The frame also serves as the children's data
 * store, which is emptied when the frame loses focus. Binding registration, layer type and memory
 * estimate are answered from the same child list.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.ContentReadyHandler;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.binding.IBindableOverlayView;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.ScrollableFrameOverlay;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * A frame on the page through which a larger region of child overlays scrolls. The view is a
 * ScrollView2D the size of the overlay bounds holding the children at their bounds within the
 * scrollable region; it scrolls only along the axes the overlay allows and never scales.
 * The children's data (such as a button's pressed state) is kept in this overlay's own store.
 */
public class ScrollableFrameOverlayView implements IBindableOverlayView, ITrackableOverlay, IOverlayDataStore {

    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject OverlayFactory _overlayFactory;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final ScrollView2D _scrollView;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    /**
     * Filled once, by initializeChildOverlays, in the order of the orientation's child list. It
     * holds only children for which the factory returned a view and whose bounds are known.
     */
    private final List<IContent> _children = new ArrayList<>();
    /**
     * Holds per-child data keyed by the child's Overlay. A child never has a null entry, since a
     * null value removes the key; onUnfocus empties the whole map.
     */
    private final Map<Overlay, Object> _dataStore = new HashMap<>();
    /** The origin of the scrollable region, taken off the children's bounds. */
    private final int _originX;
    private final int _originY;
    /**
     * Set on the first call to initializeChildOverlays and never cleared, so the children are
     * built at most once per view.
     */
    private boolean _isLoaded = false;
    /**
     * Assigned only when at least one child exists; it stays null for a frame with no children.
     */
    private ContentReadyHandler _readyHandler = null;

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation,
                                      SignalFactory signalFactory) {
        // The injected factories are used right below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        // Children that are trackable take this tracker as their parent once they are built.
        _tracker = new OverlayTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        // The first four hooks each call initializeChildOverlays because any of them may be the
        // first call the frame gets. The later hooks only forward, so before loading they reach no
        // children.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                initializeChildOverlays();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
                // The view is tracked only after every child has been told it is in view.
                _tracker.trackView();
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                initializeChildOverlays();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(distance, location);
                }
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                initializeChildOverlays();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(distance, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                initializeChildOverlays();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
                // Leaving the article brings the frame back to the start of its region.
                _scrollView.finishAnimation();
                _scrollView.scrollToScaledPosition(0, 0);
                // Children built again after this see no stored data, so a stored state such as a
                // pressed button does not survive leaving the article.
                _dataStore.clear();
            }
        };

        Rect frame = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        Rect scrollable = orientation == Orientation.LANDSCAPE ? overlay.landscapeScrollableBounds : overlay.portraitScrollableBounds;
        // Without scrollable bounds the region is the frame itself at (0, 0), so both ratios below
        // come out as 1 and child margins equal their bounds' own left and top.
        if (scrollable == null) {
            scrollable = new Rect(0, 0, frame.width(), frame.height());
        }
        _originX = scrollable.left;
        _originY = scrollable.top;

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        // An axis that may not scroll keeps the frame's own size, so there is nothing to scroll.
        float horizontalChunks = overlay.allowHorizontalScroll ? (float) scrollable.width() / frame.width() : 1f;
        float verticalChunks = overlay.allowVerticalScroll ? (float) scrollable.height() / frame.height() : 1f;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                frame.width(), horizontalChunks, frame.height(), verticalChunks);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // Scrolling is enabled if either axis may scroll; the chunk ratios above keep a locked
        // axis at the frame's size.
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
        // A scroll bar shows only where indicators are wanted and that axis may scroll.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
    }

    /**
     * Creates the child overlays and places them in the scroll view, once.
     */
    private synchronized void initializeChildOverlays() {
        // Each of the four loading hooks calls here, so repeat calls return at once. The method is
        // synchronized and the flag is set before any child is built, so a second caller never
        // builds the children twice.
        if (_isLoaded) {
            return;
        }
        _isLoaded = true;

        List<Overlay> overlays = _orientation == Orientation.LANDSCAPE ? _overlay.landscapeChildren : _overlay.portraitChildren;
        Context context = _scrollView.getContext();
        for (Overlay overlay : overlays) {
            // The factory may return null for an overlay it cannot show; such an overlay gets no
            // view. This frame is passed to the factory along with the child overlay.
            IOverlayView child = _overlayFactory.contentForOverlay(context, _article, overlay, this, _orientation);
            if (child == null) {
                continue;
            }
            Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
            // A child with no bounds cannot be placed, so it is logged and left out of the child
            // list, the scroll view and the ready handling.
            if (bounds == null) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Scrollable frame %s skips child %s with no bounds", _overlay.id, overlay.id);
                continue;
            }
            _children.add(child);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
            // Child bounds share the coordinates of the scrollable region, so subtracting the
            // region's origin places the child inside the content. Example: a child at (1300, 50)
            // in a region starting at (1000, 0) gets margins 300 and 50.
            params.leftMargin = bounds.left - _originX;
            params.topMargin = bounds.top - _originY;
            _scrollView.addView(child.getView(), params);

            // Nesting the trackers links the children's tracking to this frame's tracker.
            if (child.getView() instanceof ITrackableOverlay) {
                ((ITrackableOverlay) child.getView()).getTracker().setParent(_tracker);
            }
        }

        // With no children there is nothing to wait for, so the frame is fully ready at once.
        if (_children.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            // Ready once every child is.
            _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object tag) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(Object tag) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }

    ///
    /// IOverlayDataStore for the children
    ///

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Returns null for a child that has stored nothing or whose data was removed or cleared.
        return _dataStore.get(overlay);
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Storing null removes the entry, so a child cannot tell a stored null from no data.
        if (data != null) {
            _dataStore.put(overlay, data);
        } else {
            _dataStore.remove(overlay);
        }
    }

    ///
    /// IBindableOverlayView
    ///

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // Only loaded children are registered; before initializeChildOverlays runs the list is
        // empty and nothing is registered. Every child came from contentForOverlay as an
        // IOverlayView, so the cast holds.
        for (IContent content : _children) {
            IOverlayView child = (IOverlayView) content;
            service.registerOverlay(child.getArticle(), child.getData(), child.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        // Mirrors registration over the same child list. A child added after registration would be
        // unregistered here without having been registered.
        for (IContent content : _children) {
            IOverlayView child = (IOverlayView) content;
            service.unregisterOverlay(child.getArticle(), child.getData());
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding match, boolean trackChanges) {
        //Intentionally blank: no attribute of this overlay is set by a match
    }

    ///
    /// IOverlayView / IContent
    ///

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The call is passed to every child, with no early exit. The result is true if at least
        // one child applied it, and false when there are no children; the scroll view's own layer
        // type is not changed.
        boolean applied = false;
        for (IContent child : _children) {
            if (child.setLayerType(layerType)) {
                applied = true;
            }
        }
        return applied;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The frame's estimate is the sum of its children's estimates for the given state. It is 0
        // before the children are loaded.
        int memory = 0;
        for (IContent child : _children) {
            memory += child.getMemoryEstimate(lifecycleState);
        }
        return memory;
    }

    @Override
    public ScrollableFrameOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
