/*
 * Wraps an HTML asset in the web view base class. The constructor requires an asset with a size,
 * copies the asset's uri and display settings into inherited fields, and builds a lifecycle
 * delegate whose first visibility blocker is this view itself. navToNamedAnchor jumps to an anchor
 * by setting the page hash through JavaScript on the UI thread. An optional analytics tracker
 * receives each vertical scroll offset and, once, the content and view heights.
 */
package pl.welnelix.gdynia.android.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.analytics.AnalyticsFolioController;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.concurrent.CalledFromWrongThreadException;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
    /**
     * The constructor already uses this factory, so it must be injected before the delegate is
     * created there.
     */
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    NetworkUtils                    _networkUtils;
    @Inject
    ThreadUtils                     _threadUtils;

    private final Asset           _asset;
    private final LoadPriority.ContentType _contentType;

    /**
     * Cleared after the first height report, so invalidate reports at most once per
     * setAnalyticsContentTracker call.
     */
    private boolean                        _shouldNotifyContentHeightChanges;
    private AnalyticsFolioController _analyticsContentTracker;

    public HtmlAssetView(final Context context, final Asset asset, final LoadPriority.ContentType contentType, final String namedAnchor,
            final boolean readingApiEnabled, final SignalFactory signalFactory, final ActivityLifecycleService activityLifecycleService)
    {
        super(context, "HTMLArticle", activityLifecycleService);

        if (asset == null)
        {
            throw new IllegalArgumentException("Asset is null");
        }

        if (asset.size == null)
        {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;
        _namedAnchor.set(namedAnchor);

        _uri = _asset.uri;

        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // If the injected factory is not present yet, this line throws a NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
        // The view blocks itself, so it stays hidden until that block is removed.
        _lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(readingApiEnabled);
    }

    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean animate) {}

    @SuppressLint("NewApi")
    public void navToNamedAnchor(final String namedAnchor)
    {
        // Scripts on a web view must run on the UI thread; calls from any other thread get
        // CalledFromWrongThreadException.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Escape the anchor so it cannot break out of the JavaScript string literal
        final String escapedAnchor = namedAnchor == null ? null : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        // A null anchor is concatenated as the text null.
        final String js = "window.location.hash=\"" + escapedAnchor + "\";";

        // evaluateJavascript exists from KITKAT on; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            loadUrl("javascript:" + js);
        }
        else
        {
            evaluateJavascript(js, null);
        }
    }

    public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker,
            final boolean shouldNotifyOfOnContentHeightChanges)
    {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyOfOnContentHeightChanges;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        // Both heights must be positive, so a page that has not laid out yet is retried on the
        // next invalidate. For example, content 0 with view 800 reports nothing, while content
        // 2400 with view 800 reports once and clears the flag.
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges)
        {
            final int contentHeight = getContentHeight();
            final int viewHeight = getHeight();

            if (contentHeight > 0 && viewHeight > 0)
            {
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, viewHeight);
            }
        }
    }

    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_analyticsContentTracker != null)
        {
            // t is the new vertical scroll offset.
            _analyticsContentTracker.markPageViewedForHtmlContent(t);
        }
    }

    /**
     * Dropping the tracker stops scrolling and invalidation from reporting.
     */
    public void detachAnalyticsContentTracker()
    {
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
