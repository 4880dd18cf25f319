/*
 * Lets Dagger's linker build and fill a LoggingService. attach resolves the four dependency
 * bindings by key, and getDependencies reports them as field-injected. get constructs an instance
 * and then copies each binding's current value into its package-visible fields. attach must run
 * before get or injectMembers, because the binding fields stay null until they are linked.
 */
package pl.welnelix.gdynia.android.logging;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A class definition for dependency injection.
 */
public final class LoggingService$$InjectAdapter
    extends Binding<LoggingService>
    implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The first key serves provided instances and the second serves members injection; true marks
    // the binding as a singleton, matching the @Singleton on LoggingService.
    super("pl.welnelix.gdynia.android.logging.LoggingService", "members/pl.welnelix.gdynia.android.logging.LoggingService", true, LoggingService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names LoggingService.class as the class that needs the binding; the cast is
    // unchecked, hence the suppression.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    // Only the second set is filled because every dependency arrives through fields rather than
    // constructor parameters.
    injectedBindings.add(_settingsService);
    injectedBindings.add(_deviceUtils);
    injectedBindings.add(_httpUtils);
    injectedBindings.add(_backgroundExecutor);
  }

  @Override
  public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoggingService object) {
    // Assigning these fields directly works only because the adapter shares LoggingService's
    // package and the fields have package visibility.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
