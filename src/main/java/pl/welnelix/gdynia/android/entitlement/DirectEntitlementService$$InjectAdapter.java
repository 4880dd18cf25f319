/*
 * Dagger binding that builds DirectEntitlementService through its injected constructor. During
 * linking it requests one binding per constructor parameter and reports all five as dependencies
 * that get() needs. get() resolves each of them and passes them in the constructor's parameter
 * order. There is no members injection, since the service receives all its collaborators through
 * the constructor.
 */
package pl.welnelix.gdynia.android.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;

/**
 * A binding for {@link DirectEntitlementService DirectEntitlementService}.
 *
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // The provide key comes first and the members key second. true makes the injector keep a
    // single instance, matching the @Singleton on the service.
    super("pl.welnelix.gdynia.android.entitlement.DirectEntitlementService", "members/pl.welnelix.gdynia.android.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void attach(Linker linker) {
    // Each requested key is the fully qualified name of a constructor parameter type.
    // DirectEntitlementService is named as the class that requires the binding.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into getBindings rather than injectMembersBindings because they are needed to
    // construct the instance, not to inject into it afterwards.
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public DirectEntitlementService get() {
    // The argument order must follow the constructor's parameter order. Adding, removing or
    // reordering parameters in the service needs the same change here and in attach.
    return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
  }

}
