/*
 * Dagger binding for AnalyticsApi. attach asks the Linker for the TrackerService binding and for
 * the JsApiService members binding, and getDependencies reports both. get builds an AnalyticsApi
 * from the tracker, then has the supertype binding inject the inherited members. attach must run
 * before get or injectMembers, because both binding fields stay null until it does.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.analytics.TrackerService;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
        implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
    private Binding<TrackerService> trackerService;
    private Binding<JsApiService> supertype;

    public AnalyticsApi$$InjectAdapter() {
        // The true flag marks the binding as singleton, which matches the @Singleton annotation on
        // AnalyticsApi.
        super("pl.welnelix.gdynia.android.jsapi.AnalyticsApi", "members/pl.welnelix.gdynia.android.jsapi.AnalyticsApi", true, AnalyticsApi.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Ensure that dependencies are resolved properly
        trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService", AnalyticsApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", AnalyticsApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Pass the resolved dependencies to Dagger
        getBindings.add(trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AnalyticsApi get() {
        // Create an AnalyticsApi instance
        AnalyticsApi result = new AnalyticsApi(trackerService.get());
        // Inject fields/methods into it
        injectMembers(result);
        // Return what we created
        return result;
    }

    @Override
    public void injectMembers(AnalyticsApi object) {
        // Only members declared by JsApiService are injected here; AnalyticsApi receives its
        // tracker through the constructor call in get.
        supertype.injectMembers(object);
    }
}
