/*
 * Dagger binding for SettingsFragment. attach resolves the SettingsService binding through the
 * Linker. get builds the fragment with its no-argument constructor and then fills its field
 * through injectMembers. attach must run before get or injectMembers, because _settingsService
 * stays null until then.
 */
package pl.welnelix.gdynia.android.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<SettingsService> _settingsService;

  public SettingsFragment$$InjectAdapter() {
    // The keys are the fragment's provide key and members key. The false flag marks the binding as
    // not a singleton, so each get returns a new fragment.
    super("pl.welnelix.gdynia.android.library.settings.SettingsFragment", "members/pl.welnelix.gdynia.android.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", SettingsFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The service is listed only as a members-injection dependency, since the constructor takes no
    // arguments.
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
  }

}
