/*
 * Dagger binding for WebViewUtils, registered under its class key and members key as a singleton,
 * with no dependencies to link; get() builds the instance with the no-argument constructor.
 */
package pl.welnelix.gdynia.android.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for {@link WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
    public WebViewUtils$$InjectAdapter() {
        super("pl.welnelix.gdynia.android.web.WebViewUtils", "members/pl.welnelix.gdynia.android.web.WebViewUtils", true, WebViewUtils.class);
    }

    @Override
    public WebViewUtils get() {
        return new WebViewUtils();
    }
}
