/*
 * Dagger binding that both provides and injects PurchasingServiceFactory. get builds an instance
 * with the no-argument constructor, and injectMembers then fills _settingsService from the
 * SettingsService binding found in attach. The true constructor flag marks the binding as a
 * singleton, in line with the class's @Singleton annotation.
 */
package pl.welnelix.gdynia.android.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;

public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements Provider<PurchasingServiceFactory>, MembersInjector<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;

  public PurchasingServiceFactory$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", "members/pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", PurchasingServiceFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
  }

  @Override public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
  }

}
