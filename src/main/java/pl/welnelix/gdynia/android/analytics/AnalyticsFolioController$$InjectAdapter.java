package pl.welnelix.gdynia.android.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;

/**
 * {@link dagger.internal.Binding} implementation for {@code pl.welnelix.gdynia.android.analytics.AnalyticsFolioController}.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter() {
        super("pl.welnelix.gdynia.android.analytics.AnalyticsFolioController", "members/pl.welnelix.gdynia.android.analytics.AnalyticsFolioController", true,
                AnalyticsFolioController.class);
    }

    /**
     * Used internally to link bindings/providers together at run-time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The string keys must match the fully qualified types of the @Inject fields, or linking
        // fails.
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils",
                AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService",
                AnalyticsFolioController.class);
    }

    /**
     * Used internally obtain dependency information,
     * such as for cyclical graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are field injections, so they go into the members set and not the constructor
        // dependencies.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    /**
     * Returns a fully-injected instance of {@code pl.welnelix.gdynia.android.analytics.AnalyticsFolioController}.
     */
    @Override
    public AnalyticsFolioController get() {
        // The no-argument constructor runs first, then the fields are filled in, so the
        // constructor must not use either injected field.
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * optionally with any supertype method injections.
     */
    @Override
    public void injectMembers(AnalyticsFolioController object) {
        // Assigns the package-private fields directly, which is why this adapter lives in the same
        // package.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }

}
