/*
 * Connects the dependency graph to InAppBrowserFragment: attach looks up bindings for the three
 * injected types, getDependencies reports them as members-injection dependencies, and
 * injectMembers copies each binding's instance into the fragment's package-private fields. get
 * builds a fragment with its no-argument constructor and then runs injectMembers, so attach must
 * have run before either call.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.web.WebViewUtils;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements Provider<InAppBrowserFragment>, MembersInjector<InAppBrowserFragment> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The first key serves provider lookups and the members/ key serves injectMembers requests;
    // false marks the binding as not a singleton, so each get yields a new fragment.
    super("pl.welnelix.gdynia.android.webview.InAppBrowserFragment", "members/pl.welnelix.gdynia.android.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Passing InAppBrowserFragment.class names the requester, so a missing binding is reported
    // against this fragment.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("pl.welnelix.gdynia.android.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }

}
