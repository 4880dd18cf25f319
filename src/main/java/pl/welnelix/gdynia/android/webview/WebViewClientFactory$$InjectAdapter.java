/*
 * Supplies WebViewClientFactory to the dependency graph by calling its no-argument constructor;
 * the factory has no injected fields.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    // true marks the binding as a singleton, so the graph reuses one factory.
    super("pl.welnelix.gdynia.android.webview.WebViewClientFactory", "members/pl.welnelix.gdynia.android.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }

}
