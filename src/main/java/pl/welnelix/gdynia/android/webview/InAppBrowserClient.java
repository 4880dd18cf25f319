package pl.welnelix.gdynia.android.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client used by In-App browser.
 */
public class InAppBrowserClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL, whatever its scheme, is reloaded in this same view.
        view.loadUrl(url);
        return true;
    }

}
