/*
 * Object whose annotated methods page JavaScript calls to open links, forward touch events and ask
 * whether scrolling may continue. openInNewWindow chooses by URI scheme. navto and goto go to the
 * NavigationController on the main thread. file URIs go to ExternalIntentHandler directly, and any
 * other scheme goes to it with analytics tagged by the overlay id. Event and scroll calls are
 * passed straight to the handler given at construction.
 */
package pl.welnelix.gdynia.android.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

/**
 * Handle interface between JS and the app
 */
public class DpsWebViewJavascriptInterface {

    /**
     * Never null after construction, because the constructor throws on a null handler.
     */
    private JavascriptEventHandler _handler;

    /** Web overlay ID (WebOverlay or Widget) which uses this javascript interface. */
    private String _webOverlayId;

    @Inject
    NavigationController _navigationController;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * Injection runs before the null check, so a null handler is rejected only after the fields
     * have been injected.
     */
    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String overlayId) {
        // Inject our instance data using our application graph
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if(handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _handler = handler;
        // The overlay id is not checked and may be null; it is only passed on to analytics.
        _webOverlayId = overlayId;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openInNewWindow(final String urlString) {
        // A null or empty URL returns at once without logging.
        if (Strings.isNullOrEmpty(urlString)) {
            return;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", urlString);

        final Uri uri = Uri.parse(urlString);

        // Scheme matching ignores case, so "NAVTO" also matches. A URI without a scheme yields a
        // null scheme, matches no branch and falls to the last one.
        if ("navto".equalsIgnoreCase(uri.getScheme())) {
            // JavaScript interface methods are called on a WebView background thread, so
            // navigation is posted to the main looper. It runs after this method returns, while
            // the file and default branches run on the calling thread.
            Handler navToHandler = new Handler(Looper.getMainLooper());
            navToHandler.post(new Runnable() {
                @Override
                public void run() {
                    _navigationController.handleNavToUri(uri);
                }
            });
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            Handler goToHandler = new Handler(Looper.getMainLooper());
            goToHandler.post(new Runnable() {
                @Override
                public void run() {
                    _navigationController.handleGoToUri(uri);
                }
            });
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            _externalIntentHandler.handleFileUri(uri);
        } else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", urlString);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void jsEvent(String type, int x, int y, int size, int strokeColor, boolean consumed) {
        // size and strokeColor are forwarded but not logged.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, x, y, consumed);
        _handler.onJSEvent(type, x, y, size, strokeColor, consumed);
    }

    /**
     * @param x deltaX
     * @param y deltaY
     * @return true if scrolling can continue
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean api15CanScroll(int x, int y, int targetX, int targetY) {
        // The handler's answer is returned synchronously to the calling script.
        return _handler.canScroll(x, y, targetX, targetY);
    }
}
