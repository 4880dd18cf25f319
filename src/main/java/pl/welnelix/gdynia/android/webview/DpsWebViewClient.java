package pl.welnelix.gdynia.android.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;

/**
 * Web view client which supports:
 * <ul>
 *     <li>Bridge for communication between JS and Java</li>
 *     <li>Bridge for communication between AdobeDPS and Java</li>
 *     <li>Bridge for communication between JS (generator during page load) and Java</li>
 * </ul>
 */
public class DpsWebViewClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Injects itself from the application graph, so _networkUtils is set even when created with
     * new.
     */
    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean value = false;

        Uri uri = Uri.parse(url);

        // Returning true cancels loading of URIs that UriUtils cannot resolve. Resolvable ones
        // load in this view.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            value = true;
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }

        return  value;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // Runs at page start, so the early bridge is in place before the scripts injected in
            // onPageFinished.
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // Do nothing with about:blank - it is used only to reset webview internal state
        if (!url.equals("about:blank")) {
            // The placeholder becomes "true" below API 16 (JELLY_BEAN) and "false" otherwise.
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge.js")
                    .replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)));
            injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));
            injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));

            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView view, String javascript) {
        // evaluateJavascript exists only from API 19. Older versions run the script as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl("javascript:" + javascript);
        } else {
            view.evaluateJavascript(javascript, null);
        }
    }

    /**
     * Reads resource as a String
     * @param view The view in whose context the asset is to be found.
     * @param name Asset name to be read
     * @return parsed string or null if exception happened
     */
    private String readFile(WebView view, String name) {
        // Stays null if the asset cannot be opened or read, and the error is logged.
        String result = null;

        // The Closer closes the asset stream even when reading fails. Errors on close are ignored.
        Closer closer = Closer.create();
        try {
            InputStream stream = closer.register(view.getContext().getAssets().open(name));
            result = CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", name);
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {

            }
        }

        return result;
    }

}
