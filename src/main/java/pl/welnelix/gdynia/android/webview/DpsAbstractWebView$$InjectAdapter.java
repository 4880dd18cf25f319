/*
 * Connects Dagger's object graph to the six @Inject fields of DpsAbstractWebView. Dagger first
 * calls attach, which looks up one binding per dependency by its fully qualified type name. It
 * then calls getDependencies so the linker can resolve those bindings, and finally injectMembers,
 * which copies each binding's instance into the matching field of a view. attach must run before
 * the other two, because until then every binding field is null.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureListener;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.web.WebViewUtils;

/**
 * A {@code Binding<DpsAbstractWebView>} implementation which satisfies a Dagger
 * dependency on all {@code @Inject}-annotated fields in the {@link DpsAbstractWebView} class.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  /**
   * Each of these six fields mirrors one injected field of the target, in the same order, and
   * stays null until attach assigns it.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<WebViewUtils> _webViewUtils;

  public DpsAbstractWebView$$InjectAdapter() {
    // The null provide key means this binding can only fill fields of an existing view, never
    // construct one; the "members/" key identifies it, false marks it as not a singleton, and the
    // class is reported as the one requiring it.
    super(null, "members/pl.welnelix.gdynia.android.webview.DpsAbstractWebView", false, pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger framework to associate each of
   * class's {@code @Inject}-annotated fields with the corresponding binding
   * supplied by the Dagger modules.
   *
   * @param linker the linker containing this object's dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Every request names DpsAbstractWebView as the requester, so an unresolvable type is reported
    // against that class; the unchecked cast is needed because requestBinding returns an untyped
    // Binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector", pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureListener", pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.web.WebViewUtils", pl.welnelix.gdynia.android.webview.DpsAbstractWebView.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger framework to inform this object of
   * all of the objects required to inject members of the class.
   *
   * @param getBindings the set to which this object's dependency bindings will
   *     be added.
   * @param injectMembersBindings the set to which this object's injectMembers
   *     binding will be added.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into injectMembersBindings and none into getBindings, since they serve only field
    // injection and no constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_centralGestureListener);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger framework to satisfy this object's
   * {@code Inject}-annotated fields with instances. Each field's binding is
   * available by invoking its {@code get()} method.
   *
   * @param object an instance of the class to inject.
   */
  @Override public void injectMembers(DpsAbstractWebView object) {
    // _webViewUtils has package access in the target, which this assignment can reach only because
    // both classes share a package.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
