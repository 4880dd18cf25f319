/*
 * Routes WebView console messages into the app log at a level matching each message's severity. It
 * also dismisses JavaScript alerts unless they have been switched on, and answers database quota
 * requests. The single flag starts false, so alerts stay suppressed until setJsAlertsEnabled(true)
 * is called.
 */
package pl.welnelix.gdynia.android.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

/**
 * WebChrome client to handle JavaScript alerts.
 */
public class DpsWebChromeClient extends WebChromeClient {

    /**
     * Read on every onJsAlert call; false means alerts are confirmed silently instead of shown.
     */
    private boolean _jsAlertsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // ERROR goes to the error log, LOG to info and WARNING to warn; any other level falls to
        // debug. Each entry has the message followed by its source id and line number.
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        }

        // Returning true tells WebView the message was handled here, so it does not log it again
        // itself.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean handled = true;

        // The alert text is logged whether or not alerts are enabled.
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        if (!_jsAlertsEnabled) {
            // Alerts are disabled: dismiss the alert without showing it
            result.confirm();
        } else {
            // Returning false lets WebView show its own default alert dialog.
            handled = false;
        }

        return handled;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size and ignores the current and total quotas, e.g. an
        // estimate of 500000 bytes sets the quota to 1000000.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    public void setJsAlertsEnabled(boolean jsAlertsEnabled) {
        _jsAlertsEnabled = jsAlertsEnabled;
    }
}
