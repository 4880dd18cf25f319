/*
 * Shows one state of a multi-state overlay as a ViewGroup that holds and lays out that state's
 * child overlays. The child overlays are created lazily, on the first proximity event (in view,
 * near, far or outside) that reaches the custom lifecycle delegate; the delegate then forwards
 * that event and later ones to every child. Children are hidden through visibility blockers,
 * tagged either with this view or with the children list itself. Two ContentReadyHandlers turn the
 * children's readiness into this view's ready state and lift the list-tagged blocker. A single
 * scaling factor, kept in sync by setScalingFactor and addView, drives onMeasure and onLayout.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.ContentReadyHandler;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.IScalableContent;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.MultiStateOverlay;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class StateView extends ViewGroup implements IContent, IScalableContent {

    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;

    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    private final OverlayTracker _parentTracker;
    /**
     * Filled only by initializeChildOverlays, in the same order the child views are added; the
     * list object also serves as the visibility-blocker tag shared by all children.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * The anchor factor, scaling factor and viewport are kept so that views added later through
     * addView get the current scaling.
     */
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    private Rect _childViewport = null;
    private boolean _isLoaded = false;

    /**
     * Both ready handlers stay null when the state has no children.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    StateView(Context context,
              final Article article,
              final MultiStateOverlay.State overlay,
              final IOverlayDataStore store,
              final Orientation orientation,
              OverlayFactory overlayFactory,
              FolioViewUtils folioViewUtils,
              ThreadUtils threadUtils,
              final OverlayTracker parentTracker,
              final SignalFactory signalFactory) {

        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;
        _children = new ArrayList<>();
        // Every override calls super first and then forwards the same event to each child. Only
        // the four proximity events build the children first; otherwise the first event would be
        // forwarded to an empty list.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent content : _children)
                    content.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", distance, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent content : _children)
                    content.getLifecycleDelegate().onNear(distance, location);
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", distance, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent content : _children)
                    content.getLifecycleDelegate().onFar(distance, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent content : _children)
                    content.getLifecycleDelegate().onOutside();
            }

            // No initialization here, so if onExitFar arrives before any proximity event, it
            // reaches no children.
            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent content : _children)
                    content.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent content  : _children)
                    content.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent content  : _children)
                    content.getLifecycleDelegate().onUnfocus();
            }

            // Mirrors this view's visibility onto its children, with this view as the blocker tag:
            // VISIBLE lifts the tag, INVISIBLE adds it, and any other value, such as GONE, throws.
            @Override
            protected void setContentVisibility(Object tag, int visibility) {

                switch (visibility) {

                    case View.VISIBLE:

                        for (IContent content : _children)
                            content.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);

                        break;

                    case View.INVISIBLE:

                        for (IContent content : _children)
                            content.getLifecycleDelegate().addVisibilityBlocker(StateView.this);

                        break;

                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                // Super runs after the children are updated, so the children are already blocked
                // or unblocked when this view's own visibility changes.
                super.setContentVisibility(tag, visibility);
            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Creates and adds child overlays from the MSO state, once.
     * @param store Data store passed to the overlay factory.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore store) {

        if (_isLoaded)
            return;

        // The flag is set before building, so the build never runs twice, even if an overlay
        // yields no child; the method is synchronized against concurrent lifecycle calls.
        _isLoaded = true;

        // load overlays
        boolean isPortrait = (_orientation == Orientation.PORTRAIT);
        // Every orientation other than PORTRAIT takes the landscape list; a null list just leaves
        // the state without children.
        List<Overlay> overlays = isPortrait ? _overlay.portraitChildren : _overlay.landscapeChildren;

        if (overlays != null) {
            for (Overlay overlay : overlays) {
                IOverlayView child = _overlayFactory.contentForOverlay(getContext(), _article, overlay, store, _orientation);

                // A null result from the factory is skipped, so _children can hold fewer entries
                // than the overlay list.
                if (child == null)
                    continue;

                _children.add(child);

                View view = child.getView();
                // The frame is in unscaled units. It is stored as the layout params' width, height
                // and margins, which onMeasure and onLayout later multiply by the scaling factor.
                Rect childFrame = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

                // onLayout reads the margins of RelativeLayout.LayoutParams to position each child.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(childFrame.width(), childFrame.height());
                params.leftMargin = childFrame.left;
                params.topMargin = childFrame.top;

                // ViewGroup's two-argument addView passes on to the three-argument override below,
                // so each child receives the current scaling before it is attached.
                addView(view, params);

                if (view instanceof ITrackableOverlay) {
                    ITrackableOverlay trackableView = (ITrackableOverlay) view;
                    // Only views that implement ITrackableOverlay are linked under this state's
                    // parent tracker.
                    trackableView.getTracker().setParent(_parentTracker);
                }
            }
        }

        if (_children.isEmpty()) {
            // With no children there is nothing to wait for, so the state is marked fully ready at
            // once.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {

            // Each child is held hidden under the list tag until the full-readiness handler lifts
            // it.
            for (IContent content : _children)
                content.getLifecycleDelegate().addVisibilityBlocker(_children);

            // This handler watches the children at PARTIAL level: its show callback marks this
            // view FULL and its hide callback marks it NONE.
            _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {

                @Override
                public void onShowContent(Object tag) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(Object tag) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

            // This handler watches the children at FULL level and only toggles the list-tagged
            // blocker on the children, leaving this view's ready state untouched.
            _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object tag) {

                    for (IContent content : _children)
                        content.getLifecycleDelegate().removeVisibilityBlocker(_children);
                }

                @Override
                public void onHideContent(Object tag) {

                    for (IContent content : _children)
                        content.getLifecycleDelegate().addVisibilityBlocker(_children);
                }
            }, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }

    /**
     * Registers only children that already exist, so calling it before the first proximity event
     * registers nothing. The cast holds because every child came from contentForOverlay.
     */
    void registerChildrenForBinding(OverlayBindingActionService service) {

        for (IContent content : _children) {
            IOverlayView child = (IOverlayView) content;
            service.registerOverlay(child.getArticle(), child.getData(), child.getView());
        }
    }

    /**
     * Unregisters by the same article and data pairs that registerChildrenForBinding used.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService service) {

        for (IContent content : _children) {
            IOverlayView child = (IOverlayView) content;
            service.unregisterOverlay(child.getArticle(), child.getData());
        }
    }

    ///
    /// IContent Overrides
    ///

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {

        // Every child is visited, with no early exit; with no children, the result is false.
        boolean canceled = false;

        for (IContent c : _children)
            if (((IOverlayView) c).setLayerType(layerType))
                canceled = true; // true if any child returned true

        return canceled;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {

        // Sums the children's estimates for the given state; the result is 0 when there are no
        // children.
        int memory = 0;

        for (IContent c : _children)
            memory += c.getMemoryEstimate(lifecycleState);

        return memory;
    }
    ///
    /// IScalableContent Overrides
    ///

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewportWhenScaled, boolean addViewLinear) {

        // Only the scaling factor is compared: if the factor is unchanged, a new anchor factor or
        // viewport passed here is dropped.
        if (scalingFactor == _scalingFactor)
            return;

        _anchorScalingFactor = anchorScalingFactor;
        _childViewport = viewportWhenScaled;
        _scalingFactor = scalingFactor;

        int count = getChildCount();

        // Only direct child views that implement IScalableContent are told the new scale; the
        // others are scaled only through onMeasure and onLayout.
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);

            if (!(child instanceof IScalableContent))
                continue;

            ((IScalableContent)child).setScalingFactor(anchorScalingFactor, scalingFactor, viewportWhenScaled, addViewLinear);
        }

        // Triggers onMeasure and onLayout again, so the children's sizes and positions reflect the
        // new factor.
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean addViewLinear) {

        // Unlike setScalingFactor, this always stores the viewport and forwards it, even when
        // nothing changed.
        _childViewport = viewport;
        int count = getChildCount();

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);

            if (!(child instanceof IScalableContent))
                continue;

            ((IScalableContent)child).setViewportWhenScaled(_childViewport, addViewLinear);
        }

        requestLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        // The child is scaled before super.addView attaches it; true is always passed as
        // addViewLinear.
        if (child instanceof IScalableContent)
            ((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Set the scaled size for each child overlay
        for (IContent contentChild : _children) {

            View child = contentChild.getView();
            ViewGroup.LayoutParams params = child.getLayoutParams();

            // For example, a 200 by 100 frame at factor 1.5 gives an exact measure of 300 by 150.
            int scaledWidth = Math.round(_scalingFactor * params.width);
            int scaledHeight = Math.round(_scalingFactor * params.height);

            child.measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }

        // Set my overall size
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);

        int width = Math.round(overlayBounds.width() * _scalingFactor);
        int height = Math.round(overlayBounds.height() * _scalingFactor);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Children are positioned relative to this view, by their margins scaled by the scaling factor.

        for (IContent child : _children) {

            View surface = child.getView();

            // GONE children get no layout pass and keep their previous bounds.
            if (surface.getVisibility() == GONE)
                continue;

            ViewGroup.LayoutParams params = surface.getLayoutParams();

            // Children without RelativeLayout params are left unpositioned.
            if (!(params instanceof RelativeLayout.LayoutParams))
                continue;

            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;

            // Note that we round AFTER multiplying, not before.
            int leftOffset = Math.round(relParams.leftMargin * _scalingFactor);
            int topOffset = Math.round(relParams.topMargin * _scalingFactor);
            // Both edges are rounded, not the width. For example, leftMargin 10 and width 15 at
            // factor 1.5 give left 15 and right round(37.5) = 38, so a child whose margin starts
            // where another ends shares its exact edge.
            int rightOffset = Math.round((relParams.leftMargin + relParams.width) * _scalingFactor);
            int bottomOffset = Math.round((relParams.topMargin + relParams.height) * _scalingFactor);

            surface.layout(leftOffset, topOffset, rightOffset, bottomOffset);
        }
    }

    /**
     * Restores the initial view state.
     */
    void resetToInitialState() {
        // Only alpha is reset; this undoes a fade such as the alpha animation SlideshowAnimator
        // runs on state views.
        setAlpha(1f); // restore original alpha
    }
}
