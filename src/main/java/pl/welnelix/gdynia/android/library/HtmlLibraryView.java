/*
 * WebView that hosts the HTML library interface bundled in the assets. The constructor injects
 * WebViewUtils through the application graph and applies the viewer settings. On API 16 and later
 * it also lets file-URL pages reach any origin, and it turns on wide-viewport, overview mode and
 * pinch zoom. onFinishInflate exposes a LibraryApiMediator bridge, loads the library page,
 * swallows long presses, logs load errors and installs a chrome client with JavaScript alerts
 * enabled.
 */
package pl.welnelix.gdynia.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.jsapi.LibraryApiMediator;
import pl.welnelix.gdynia.android.web.DpsWebChromeClient;
import pl.welnelix.gdynia.android.web.WebViewUtils;

public class HtmlLibraryView extends WebView {
    @Inject
    WebViewUtils _webViewUtils;

    /**
     * The NewApi lint warning is suppressed because the one API 16 call below sits behind a
     * version check.
     */
    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // apply default DPS settings
        _webViewUtils.applyViewerConfig(this);

        // setAllowUniversalAccessFromFileURLs exists only from API 16, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 16) {
            // Jelly Bean
            WebSettings webSettings = this.getSettings();
            // Allow code to access arbitrary URLs via XMLHttpRequest
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        // Together with the wide viewport, the page is laid out at its own viewport width and
        // zoomed out to fit the view.
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setSupportZoom(true);
        // Pinch-zoom gestures stay available while the on-screen zoom buttons are hidden.
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        addJavascriptInterface(new LibraryApiMediator(HtmlLibraryView.this), "_adobedps_native_bridge");

        loadUrl("file:///android_asset/library/index.html");

        setOnLongClickListener(new View.OnLongClickListener() {
            // avoid system menu on press and hold
            @Override
            public boolean onLongClick(View v) {
                // Consume event
                return true;
            }
        });
        setLongClickable(false);
        // Only load errors are overridden, and they are just logged; other navigation keeps the
        // default WebViewClient handling.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }
        });
        DpsWebChromeClient dpsChromeClient = new DpsWebChromeClient();
        // JavaScript alerts from the library page are explicitly enabled on this chrome client.
        dpsChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(dpsChromeClient);

    }
}
