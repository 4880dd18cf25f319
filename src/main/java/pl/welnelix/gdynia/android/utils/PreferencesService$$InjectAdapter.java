/*
 * Supplies PreferencesService to the dependency graph. attach resolves its single
 * SharedPreferencesFactory binding through the linker, getDependencies reports it, and get builds
 * the service from the factory's current value.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a singleton entry point.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService>
    implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.PreferencesService", "members/pl.welnelix.gdynia.android.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified name of SharedPreferencesFactory, and the second argument
    // records PreferencesService as the type that requires it.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> staticInjections) {
    injectedBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // This fails if attach has not run first, because the factory binding is still null.
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
