/*
 * A web view that shows one web overlay of an article, built from the overlay's folio data and
 * tracked for analytics. The constructor copies the overlay's URI and display flags into inherited
 * fields, builds a lifecycle delegate from the injected factory and anchors scaling at the
 * top-left corner. setScalingFactor turns the host's scale into a view transform plus a reduced
 * layout size. scrollBy and scrollTo are ignored during a scale gesture, and unloadContent also
 * stops the tracker.
 */
package pl.welnelix.gdynia.android.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.IScalableContent;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory;
import pl.welnelix.gdynia.android.content.overlays.IOverlayDataStore;
import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.WebviewOverlay;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView
    extends DpsAbstractWebView
    implements ITrackableOverlay, IScalableContent, IOverlayView 
{
    /*
     * CONSTRUCTOR
     */

    public WebOverlayView(
        final Context context,
        final Article article,
        final WebviewOverlay overlay,
        final IOverlayDataStore dataStore,
        final ActivityLifecycleService lifecycleService,
        final SignalFactory signalFactory) 
    {
        super(context, overlay.id, lifecycleService);

        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

        _overlay = overlay;
        _article = article;

        // _uri and the three flags below are not declared in this class; they are inherited
        // fields, filled from the overlay before the delegate is created.
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        if (_overlay.contentDescriptionForAutomation != null)
        {
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The delegate receives the overlay's autoStart flag and delay along with the inherited
        // _backgroundExecutor, and the injected factory must already be set when this line runs.
        _lifecycleDelegate = _contentLifecycleDelegateFactory
            .createWebOverlayLifecycleDelegate(
                this, 
                overlay.autoStart, 
                overlay.autoStartDelay,
                _backgroundExecutor, lifecycleService, 
                signalFactory);

        _lifecycleDelegate.addVisibilityBlocker(this);

        // The reading API is enabled only for overlays marked as trusted content.
        setReadingApiEnabled(_overlay.isTrustedContent);

        // With the pivot at the origin, setScaleX and setScaleY grow the view from its top-left
        // corner, which the layout-size correction in setScalingFactor relies on.
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /*
     * ITrackableOverlay
     */

    @Override
    public OverlayTracker getTracker() 
    {
        return _tracker;
    }

    /*
     * DpsAbstractWebView
     */

    @Override
    public void unloadContent() 
    {
        // The superclass unload runs first, and only then does the tracker record the stop.
        super.unloadContent();

        _tracker.trackStop();
    }

    /*
     * IOverlayView
     */

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    public WebviewOverlay getFolioOverlay()
    {
        return _overlay;
    }

    /*
     * IScalableContent
     */

    @Override
    public void scrollBy(final int x, final int y)
    {
        // Scroll requests are dropped while the inherited gesture detector reports a scale
        // gesture, so the page does not shift while the user pinches.
        if (_centralGestureDetector.isScaling() == false)
        {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(final int x, final int y)
    {
        if (_centralGestureDetector.isScaling() == false)
        {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setScalingFactor(final float minimumScalingFactor,
                                 final float scalingFactor, 
                                 final Rect viewportRect,
                                 boolean needsToScaleToFit)
    {
        super.setScalingFactor(minimumScalingFactor, scalingFactor, viewportRect, needsToScaleToFit);

        final float lastScalingFactor = _localScalingFactor;

        // The factor is taken relative to the minimum scale: scalingFactor 1.0 over minimum 0.5
        // gives 2.0. The field starts at 0, so the first nonzero ratio always passes the check
        // below.
        _localScalingFactor = scalingFactor / minimumScalingFactor;

        // An exact float comparison means the transform and layout are changed only when the ratio
        // actually differs from the last call.
        if (Float.compare(_localScalingFactor, lastScalingFactor) != 0)
        {
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);

            if (getLayoutParams() != null)
            {
                // The base size is read until a value of at least 1 has been captured. Later calls
                // then divide that same base rather than an already reduced size.
                if (_origHeight < 1)
                {
                    _origHeight = getLayoutParams().height;
                }

                if (_origWidth < 1)
                {
                    _origWidth = getLayoutParams().width;
                }

                // The layout size is divided by the ratio while the view is scaled by it, so the
                // drawn footprint stays near the original: a 400 px height at ratio 2.0 becomes
                // 200 px, drawn at 2x.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }

    /**
     * Empty, so this view reacts to scale changes only through setScalingFactor.
     */
    @Override
    public void setViewportWhenScaled(final Rect viewportRectangle, boolean needsToScaleToFit) {}

    /*
     * FIELDS
     */

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final OverlayTracker _tracker;
    private final WebviewOverlay _overlay;
    private final Article _article;
    private float _localScalingFactor;
    /**
     * These hold the unscaled layout size; 0 means it has not been captured yet.
     */
    private int _origHeight;
    private int _origWidth;
}
