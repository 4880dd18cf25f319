/*
 * Supplies AnalyticsAppStartCloseMonitor instances to Dagger. attach looks up the
 * SharedPreferencesFactory binding through the linker, getDependencies reports it, and get builds
 * a monitor with its no-argument constructor and then fills the injected field. attach has to run
 * before get or injectMembers, because both read the binding that attach stores.
 */
package pl.welnelix.gdynia.android.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;

public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The provide key, the members key, the singleton flag set to true and the class tie this
    // binding to the monitor type.
    super("pl.welnelix.gdynia.android.analytics.AnalyticsAppStartCloseMonitor", "members/pl.welnelix.gdynia.android.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    // Each call asks the factory binding for a value, so the field holds whatever that binding
    // provides at injection time.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
