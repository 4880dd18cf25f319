package pl.welnelix.gdynia.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Set of common utilities related to WebView configuration and use.
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
        // This constructor is used only to satisfy Dagger.
    }

    /**
     * Applies webkit view settings.
     * @param webkitView View of WebKit to configure.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webkitView) {

        // Set webkitView properties to conform with our needs
        webkitView.getSettings().setDomStorageEnabled(true);

        // From API 19 the WebView manages the database location itself, so the app-private "webdb"
        // directory is set only on older versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File webDatabaseDir = webkitView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webkitView.getSettings().setDatabasePath(webDatabaseDir.getPath());
        }
        webkitView.getSettings().setDatabaseEnabled(true);

        webkitView.getSettings().setJavaScriptEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KITKAT == API 19
            // Remote debugging of web contents is enabled only when the app is built debuggable.
            // The setting is static and applies to every WebView in the process.
            boolean debuggable =
                    (webkitView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
    }
}
