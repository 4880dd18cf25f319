/*
 * Binds HtmlLibraryFragment into the Dagger object graph. attach looks up bindings for the
 * fragment's three injected services. getDependencies reports those bindings for graph checks. get
 * and injectMembers copy an instance from each binding into the fragment's package-visible fields.
 * attach must run before injectMembers; until then the binding fields are null.
 */
package pl.welnelix.gdynia.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.analytics.TrackerServiceUtils;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.utils.PreferencesService;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key lets get() provide new fragments, and the second key names members-only
    // injection. The false flag means each get() builds a new fragment.
    super("pl.welnelix.gdynia.android.HtmlLibraryFragment", "members/pl.welnelix.gdynia.android.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.welnelix.gdynia.android.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go only in the members set. The fragment is built with a no-argument
    // constructor and has no constructor dependencies.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    // The fragment constructor also injects itself from the application graph, so its fields are
    // assigned again here from the same bindings.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
