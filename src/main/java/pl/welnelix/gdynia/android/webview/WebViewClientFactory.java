/*
 * Singleton that hands out a fresh InAppBrowserClient on each createInAppBrowserClient call.
 */
package pl.welnelix.gdynia.android.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }

}
