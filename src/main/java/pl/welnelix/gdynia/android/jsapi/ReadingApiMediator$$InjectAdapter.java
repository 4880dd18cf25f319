/*
 * Dagger binding that fills the injected fields of an existing ReadingApiMediator; it never
 * constructs one, since it passes no provide key and does not implement Provider. attach() must
 * run first, because it resolves the seven API bindings and the JsApiMediator members binding that
 * injectMembers() later reads. getDependencies() reports all eight as members-injection
 * dependencies. injectMembers() then copies one instance from each binding into the matching field
 * and hands the object to the superclass binding.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ReadingApiMediator>} implementation which satisfies Dagger's requirements
 * for injecting instances of {@link members/pl.welnelix.gdynia.android.jsapi.ReadingApiMediator}.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator>
    implements MembersInjector<ReadingApiMediator> {
  /**
   * Each of these stays null until attach() runs, so injectMembers() cannot be called before
   * linking.
   */
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The first argument is null because this binding only injects members and cannot produce
    // instances; the members key names it for lookups.
    super(null, "members/pl.welnelix.gdynia.android.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and ReadingApiMediator is passed as the requester
    // so that a missing binding can be traced to it.
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("pl.welnelix.gdynia.android.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The "members/" key asks for the superclass's members injector rather than a provider, so
    // inherited fields are filled by JsApiMediator's own binding.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set because all eight are consumed by field
    // injection; nothing here feeds a constructor.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ReadingApiMediator object) {
    // The subclass fields are assigned first, then the superclass binding fills the inherited
    // fields on the same object.
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    supertype.injectMembers(object);
  }

}
