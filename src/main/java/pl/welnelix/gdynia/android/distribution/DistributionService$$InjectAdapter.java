/*
 * Dagger 1 binding that builds and wires a DistributionService. attach() looks up one binding per
 * dependency from the Linker. getDependencies() reports those bindings, split into the single
 * constructor dependency and the field dependencies. get() calls the constructor with the
 * SignalFactory, then injectMembers() fills the eight @Inject fields. attach() must run before
 * get() or injectMembers(), because every binding field is null until then.
 */
package pl.welnelix.gdynia.android.distribution;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.logging.LoggingService;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.TimeUtils;

/**
 * A {@code dagger.internal.Binding<DistributionService>} implementation which satisfies three duties:
 * <ul>
 * <li>Be a {@link dagger.internal.Binding Binding} for
 *     {@link pl.welnelix.gdynia.android.distribution.DistributionService}, so that others may depend directly on a
 *     {@code DistributionService}
 *
 * <li>Be a {@link javax.inject.Provider Provider} for
 *     {@code DistributionService} that delegates to the Binding. This allows you
 *     to {@code @Inject Provider<DistributionService>} instead of just
 *     {@code @Inject DistributionService}.
 *
 * <li>Be a {@link dagger.MembersInjector MembersInjector} for
 *     {@code DistributionService}, to satisfy the
 *     {@code @Inject} annotations on that type.
 * </ul>
 *
 * <p>Additionally, this class defines which scope it is used with.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService>
    implements MembersInjector<DistributionService>, Provider<DistributionService>
{
  /**
   * Set only by attach(). It serves the one constructor argument and is read only in get().
   */
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<EntitlementService> entitlementServiceBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<TimeUtils> timeUtilsBinding;
  private Binding<LoggingService> loggingServiceBinding;

  public DistributionService$$InjectAdapter()
  {
    // The arguments are the provide key (the class name), the members-injection key prefixed with
    // members/, true to mark the binding as a singleton to match the @Singleton on
    // DistributionService, and the class as the object that requires it.
    super("pl.welnelix.gdynia.android.distribution.DistributionService", "members/pl.welnelix.gdynia.android.distribution.DistributionService", true, DistributionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker)
  {
    // Each lookup uses the dependency's fully qualified class name as its key. It passes
    // DistributionService.class as the requirer, so a missing binding is reported against this
    // type. The unchecked casts rely on each key naming the same type as its field.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", DistributionService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", DistributionService.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("pl.welnelix.gdynia.android.image.BitmapFactory", DistributionService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", DistributionService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.HttpUtils", DistributionService.class);
    entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementService", DistributionService.class);
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.SharedPreferencesFactory", DistributionService.class);
    timeUtilsBinding = (Binding<TimeUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.TimeUtils", DistributionService.class);
    loggingServiceBinding = (Binding<LoggingService>) linker.requestBinding("pl.welnelix.gdynia.android.logging.LoggingService", DistributionService.class);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Only SignalFactory goes into getBindings, because it is the one constructor argument. The
    // other eight are field injections and go into injectMembersBindings, which matches the split
    // between get() and injectMembers().
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(entitlementServiceBinding);
    injectMembersBindings.add(sharedPreferencesFactoryBinding);
    injectMembersBindings.add(timeUtilsBinding);
    injectMembersBindings.add(loggingServiceBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DistributionService>}.
   */
  @Override public DistributionService get()
  {
    // The constructor runs first with the SignalFactory instance, so the signal field exists
    // before any injected field is set. An instance from get() is complete only after both steps.
    DistributionService result = new DistributionService(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code Provider<DistributionService>}.
   */
  @Override public void injectMembers(DistributionService object)
  {
    // These direct field writes compile because the @Inject fields are package-private and this
    // adapter is in the same package. Making any of those fields private would break this class.
    object._settingsService = settingsServiceBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._httpUtils = httpUtilsBinding.get();
    object._entitlementService = entitlementServiceBinding.get();
    object._sharedPreferencesFactory = sharedPreferencesFactoryBinding.get();
    object._timeUtils = timeUtilsBinding.get();
    object._loggingService = loggingServiceBinding.get();
  }
}
