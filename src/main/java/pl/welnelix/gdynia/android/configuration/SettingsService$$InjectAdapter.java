/*
 * A Dagger binding that builds SettingsService by constructor injection. attach looks up bindings
 * for the four constructor dependencies through the Linker and keeps them in fields.
 * getDependencies reports those bindings to the graph. get() builds a new instance from each
 * binding's current value. attach must run before get(), or the fields are still null.
 */
package pl.welnelix.gdynia.android.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The first key is the one that callers requesting SettingsService are matched against; the
    // second key is the members-injection key.
    super("pl.welnelix.gdynia.android.configuration.SettingsService", "members/pl.welnelix.gdynia.android.configuration.SettingsService", true, SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. SettingsService.class is passed as
    // the class that requires the binding.
    configService = (Binding<ConfigService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", SettingsService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into getBindings; injectMembersBindings stays empty because every value goes
    // through the constructor.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // The argument order must match the SettingsService constructor's parameter order.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
