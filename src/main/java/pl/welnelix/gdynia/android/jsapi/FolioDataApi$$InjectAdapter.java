/*
 * Dagger binding that builds FolioDataApi. attach requests the FolioViewModel and FolioViewUtils
 * bindings plus the JsApiService members binding. getDependencies registers the first two as
 * constructor dependencies and the last as a member dependency. get constructs the object from the
 * first two and then injects the superclass members.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements Provider<FolioDataApi>, MembersInjector<FolioDataApi> {
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<JsApiService> supertype;

    public FolioDataApi$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // the class.
        super("pl.welnelix.gdynia.android.jsapi.FolioDataApi", "members/pl.welnelix.gdynia.android.jsapi.FolioDataApi", true, FolioDataApi.class);
    }

    public void attach(Linker linker) {
        this.folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", FolioDataApi.class);
        this.folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", FolioDataApi.class);
        this.supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", FolioDataApi.class, false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.folioViewModel);
        getBindings.add(this.folioViewUtils);
        injectMembersBindings.add(this.supertype);
    }

    public FolioDataApi get() {
        // The constructor arguments come from the bindings set in attach, so attach must run
        // before get.
        FolioDataApi result = new FolioDataApi(this.folioViewModel.get(), this.folioViewUtils.get());
        injectMembers(result);
        return result;
    }

    public void injectMembers(FolioDataApi object) {
        this.supertype.injectMembers(object);
    }
}
