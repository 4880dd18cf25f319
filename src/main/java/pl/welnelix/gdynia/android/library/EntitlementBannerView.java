/*
 * WebView that shows a bundled banner page. The constructor injects WebViewUtils through the
 * application graph, which requires the application context to be a MainApplication, and then
 * applies the viewer settings. onFinishInflate exposes a LibraryApiMediator to page script, loads
 * the page, hides scroll bars, swallows long presses and sets a chrome client. Touch handling
 * passes taps through but drops move and scroll events, so the banner does not scroll.
 */
package pl.welnelix.gdynia.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.jsapi.LibraryApiMediator;
import pl.welnelix.gdynia.android.web.DpsWebChromeClient;
import pl.welnelix.gdynia.android.web.WebViewUtils;

/**
 *
 * A view which displays entitlement banners.
 *
 */
public class EntitlementBannerView extends WebView {
    @Inject
    WebViewUtils _webViewUtils;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // apply default DPS settings
        _webViewUtils.applyViewerConfig(this);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {
        // The bridge is registered before loadUrl, so it already exists when the page's scripts
        // run.
        addJavascriptInterface(new LibraryApiMediator(EntitlementBannerView.this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setOnLongClickListener(new OnLongClickListener() {
            // avoid system menu on press and hold
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        setLongClickable(false);

        setWebChromeClient(new DpsWebChromeClient());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ignore move and scroll events
        if (ev.getAction() != MotionEvent.ACTION_MOVE && ev.getAction() != MotionEvent.ACTION_SCROLL) {
            // Only events other than move and scroll reach WebView handling.
            super.onTouchEvent(ev);
        }

        // Every event is reported as consumed, including the dropped move and scroll events.
        return true;
    }
}
