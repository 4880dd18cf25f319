/*
 * Dagger binding that both creates and injects SettingsApi. get() calls the @Inject constructor
 * with a TrackerService resolved in attach(), then runs injectMembers(), which only delegates to
 * the JsApiService members binding. The tracker is listed as a get-dependency because it feeds the
 * constructor, and the superclass binding is listed as a members dependency.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.analytics.TrackerService;

/**
 * A {@code Binding<SettingsApi>} implementation which satisfies Dagger's requirements
 * for injecting instances of {@link pl.welnelix.gdynia.android.jsapi.SettingsApi}.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements Provider<SettingsApi>, MembersInjector<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    // Unlike a members-only adapter, this one passes a provide key, so the graph can construct
    // SettingsApi instances.
    super("pl.welnelix.gdynia.android.jsapi.SettingsApi", "members/pl.welnelix.gdynia.android.jsapi.SettingsApi", false, SettingsApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The tracker feeds the constructor, so it belongs in the get set; the superclass binding only
    // fills fields.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsApi get() {
    // Construction and injection happen in this order, so inherited fields are still unset while
    // the constructor runs.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsApi object) {
    // SettingsApi declares no injected fields of its own, so only the superclass fields are
    // filled.
    supertype.injectMembers(object);
  }

}
