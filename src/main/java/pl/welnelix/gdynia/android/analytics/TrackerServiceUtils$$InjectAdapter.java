/*
 * Provides TrackerServiceUtils to the Dagger object graph through constructor injection. attach
 * looks up bindings for its two dependencies, getDependencies reports them for graph validation,
 * and get builds a new instance from them. attach must run before get, or the binding fields are
 * still null.
 */
package pl.welnelix.gdynia.android.analytics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.AlertUtils;
import pl.welnelix.gdynia.android.utils.PreferencesService;

public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, singleton set to true, and the
    // class that requires the binding.
    super("pl.welnelix.gdynia.android.analytics.TrackerServiceUtils",
        "members/pl.welnelix.gdynia.android.analytics.TrackerServiceUtils",
        true,
        TrackerServiceUtils.class);
  }

    @Override
    public void attach(Linker linker) {
        alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.AlertUtils", TrackerServiceUtils.class);
        preferenceService = (Binding<PreferencesService>)linker.requestBinding("pl.welnelix.gdynia.android.utils.PreferencesService", TrackerServiceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(alertUtils);
        getBindings.add(preferenceService);
    }

    @Override
    public TrackerServiceUtils get() {
        return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
    }
}
