/*
 * Fills the eight service fields of a LibraryApiMediator, then the fields declared on
 * JsApiMediator. attach resolves each service by its class key plus the JsApiMediator members
 * binding. getDependencies reports all nine as members dependencies, and injectMembers copies each
 * service binding's value into its field before delegating to the supertype binding. The null
 * provide key means the graph never constructs a LibraryApiMediator; one is built with its WebView
 * and injected from inside the JsApiMediator constructor.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  /**
   * Members-only binding for JsApiMediator, used to set its ThreadUtils field on the same object.
   */
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    super(null, "members/pl.welnelix.gdynia.android.jsapi.LibraryApiMediator", false, pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.AuthenticationApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.LibraryApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.TransactionApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.DialogApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.DeviceApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.SettingsApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.ConfigurationApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.AnalyticsApi", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class);
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiMediator", pl.welnelix.gdynia.android.jsapi.LibraryApiMediator.class, false, true);
  }
  /**
   * No service is passed to a constructor, so none goes into getBindings; every dependency here is
   * a field dependency.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(LibraryApiMediator object) {
    // Each value comes from that service's own binding. A singleton such as LibraryApi is
    // therefore shared by every mediator and, through its mediator set, sends each update to all
    // of them.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // The supertype runs last, after this class's own fields are set. Every field is filled before
    // the LibraryApiMediator constructor body continues after super().
    supertype.injectMembers(object);
  }
}
