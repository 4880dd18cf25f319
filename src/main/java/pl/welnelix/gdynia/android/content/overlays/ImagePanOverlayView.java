/*
 * Builds a pan-and-zoom overlay. For the given orientation it picks the overlay's asset and
 * starting viewport, wraps the asset in a content view (one AssetView for raster assets, or a
 * crossfade of two AssetViews for PDF assets), and places it at full asset size inside a
 * ScrollView2D whose scale limits come from the overlay bounds. The overlay starts disabled, with
 * content hidden, scrolling and scaling off and the view at a fixed initial position. A single tap
 * on hidden content enables it, while a double tap on visible content or loss of focus disables it
 * again.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.AssetView;
import pl.welnelix.gdynia.android.content.CrossfadeView;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.content.RendererFactory;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.ImagePanOverlay;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * Overlay view allowing the user to pan/zoom an image
 */
public class ImagePanOverlayView implements IOverlayView {

    /**
     * Filled by the application graph in the constructor; package-visible so the generated inject
     * adapter can assign them.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    private final ScrollView2D _scrollView;
    private final IContent _contentView;
    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * True only when the minimum scale is below 100%; re-applied on each enable, since disabling
     * always turns scaling off.
     */
    private final boolean _scalingEnabled;
    /**
     * Scroll position restored each time the overlay is disabled, computed once from the initial
     * viewport, anchor point and maximum scale.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }
        // Must come before the uses of _rendererFactory, _viewFactory and _folioViewUtils below,
        // which stay null until injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        Asset asset;
        Rect initialViewport;
        // Each orientation has its own asset and viewport; a missing viewport defaults to the
        // whole asset, e.g. Rect(0, 0, 1600, 1200) for a 1600x1200 asset. Any other orientation
        // throws.
        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            initialViewport = _overlay.landscapeInitialViewport == null
                    ? new Rect(0, 0, asset.size.width, asset.size.height)
                    : _overlay.landscapeInitialViewport;
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport == null
                    ? new Rect(0, 0, asset.size.width, asset.size.height)
                    : _overlay.portraitInitialViewport;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Raster assets need a single view; any type other than raster or PDF throws.
        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (asset instanceof PdfAsset) {
            // A PDF gets two views of the same asset, one from the generic renderer and one from
            // rendererForPdfAsset with the OVERLAY_VIEWPORT content type, joined by a
            // CrossfadeView.
            IContent lowQuality = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            IContent highQuality = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, lowQuality, highQuality, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Each visibility callback runs the base overlay handling first and then forwards the same
        // event to the content view, so the image loads and unloads with the overlay; onFocus only
        // runs the base handling.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int pageNumberDelta, WindowLocation windowLocation) {
                super.onNear(pageNumberDelta, windowLocation);
                _contentView.getLifecycleDelegate().onNear(pageNumberDelta, windowLocation);
            }

            @Override
            public void onFar(int pageNumberDelta, WindowLocation windowLocation) {
                super.onFar(pageNumberDelta, windowLocation);
                _contentView.getLifecycleDelegate().onFar(pageNumberDelta, windowLocation);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // NOTE Full quality even without being in view
                return IContentLifecycle.ReadyState.FULL;
            }

            // Disabling also resets the scale and scrolls back to the initial position, so every
            // unfocus returns the overlay to its starting view.
            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // NOTE Disable interaction while unfocused
                setOverlayEnabled(false);
            }
        };

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        final Rect overlayPositionBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        final float overlayWidth = overlayPositionBounds.width();
        final float overlayHeight = overlayPositionBounds.height();
        // Asset size over overlay size in float, e.g. a 1600x1200 asset in a 400x300 overlay gives
        // 4 and 4; a zero-sized overlay yields Infinity rather than an exception. The asset of
        // either orientation is used here, whatever the names say.
        final float scaleRatioToLandscapeAssetWidth = asset.size.width / overlayWidth;
        final float scaleRatioToLandscapeAssetHeight = asset.size.height / overlayHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                overlayPositionBounds.width(), scaleRatioToLandscapeAssetWidth,
                overlayPositionBounds.height(), scaleRatioToLandscapeAssetHeight);

        // NOTE Cap the minimum scale to 100%
        final float minScale = Math.min(Math.max(overlayWidth / asset.size.width, overlayHeight / asset.size.height), 1);
        // NOTE Cap the maximum scale to 100%
        final float maxScale = Math.min(Math.max(Math.max(overlayWidth / initialViewport.width(), overlayHeight / initialViewport.height()), minScale), 1);
        // The content is laid out at the asset's full pixel size and scaled by the scroll view;
        // minScale takes the larger of the two fit ratios, so the image covers the overlay, capped
        // at 1.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));
        // Scaling is on only if the asset is larger than the overlay in both dimensions: 1600x1200
        // in 400x300 gives minScale 0.25, while 200x150 in 400x300 gives max(2, 2) capped to 1, so
        // scaling is off.
        _scalingEnabled = minScale != 1. ? true : false;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, 1, maxScale, true);
        _scrollView.setDoubletapEnabled(false);
        // With viewport Rect(200, 100, 1000, 700), overlay 400x300 and a 1600x1200 asset, maxScale
        // is max(0.5, 0.5, 0.25) = 0.5, so an anchor x of 0.5 gives 200 + 400 * 0.5 * -0.5 = 100.
        _initialScrollX = (int)(initialViewport.left + overlayWidth * _overlay.anchorPoint.x * (maxScale - 1));
        _initialScrollY = (int)(initialViewport.top + overlayHeight * _overlay.anchorPoint.y * (maxScale - 1));
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        // A confirmed single tap enables hidden content and a double tap disables visible content;
        // each returns false, leaving the event unhandled, when visibility does not match.
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                boolean handled = false;
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    handled = true;
                    setOverlayEnabled(true);
                }
                return handled;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                boolean handled = false;
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    handled = true;
                    setOverlayEnabled(false);
                }
                return handled;
            }
        });
        // Every overlay starts disabled, hidden at default scale and at the initial scroll
        // position.
        setOverlayEnabled(false);
    }

    /**
     * Content visibility records the enabled state that the tap handlers test. Disabling resets
     * the scale and finishes any running animation before scrolling, so the initial position is
     * the last change applied.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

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
        // Layer type and memory estimate are delegated to the wrapped content view, not to the
        // returned scroll view.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
