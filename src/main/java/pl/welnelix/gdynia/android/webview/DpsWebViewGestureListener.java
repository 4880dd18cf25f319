/*
 * Handles touch gestures on a DpsAbstractWebView. On a tap while the view is hidden it loads the
 * content, and records a URL-click event when the view is a web overlay with an HTTP URI. Scroll
 * deltas are let through unchanged. TrackerService is injected from the application graph in the
 * constructor, so the application graph must exist before a listener is created.
 */
package pl.welnelix.gdynia.android.webview;

import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.analytics.UrlDestination;
import pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.WebviewOverlay;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.utils.UriUtils;

/**
 * GestureListener extension to handle {@code WebView} window properly.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    /**
     * The view whose visibility and interaction flag decide every gesture result below.
     */
    private final DpsAbstractWebView _dpsWebView;

    @Inject
    TrackerService _trackerService;

    /**
     * Construct a new DpsWebViewGestureListener.
     * @param webView - webView on which to listen for gestures
     */
    DpsWebViewGestureListener(DpsAbstractWebView webView) {
        _dpsWebView = webView;

        MainApplication.getApplication()
                .getApplicationGraph()
                .inject(this);
    }

    @Override
    public boolean onDown(MotionEvent event) {

        // For web overlays, each down event starts the overlay's tracker with false, before any
        // visibility check.
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView )_dpsWebView).getTracker().trackStart(false);
        }

        // Claims the gesture when the view is hidden, so a following tap can load it, or when
        // interaction is enabled. A visible view with interaction disabled returns false.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean value = false;

        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // Because of the short-circuit, loadContent runs on every tap while the view is
            // hidden. The instanceof test and tracking happen only if it returns true.
            if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {
                WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();

                // Overlays whose URI is not HTTP still load but are not tracked.
                if (UriUtils.isHttpUri(overlay.uri)) {
                    _trackerService.trackURLClicks(overlay.uri.toString(),
                            UrlDestination.IN_WEB_VIEWER,
                            overlay.id,
                            OverlayType.WEBVIEW);
                }
            }

            // A tap on a hidden view is consumed even when loading fails; taps on a visible view
            // return false.
            value = true;
        }

        return value;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
        // The delta is only logged and returned as is, so this listener never limits scrolling.
        return delta;
    }
}
