/*
 * Dagger binding that builds DialogApi: attach looks up the ExternalIntentHandler binding and the
 * JsApiService members binding, getDependencies reports both to the graph, and get constructs the
 * object and then runs the superclass member injection.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements Provider<DialogApi>, MembersInjector<DialogApi> {
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

    public DialogApi$$InjectAdapter() {
        super("pl.welnelix.gdynia.android.jsapi.DialogApi", "members/pl.welnelix.gdynia.android.jsapi.DialogApi", true, DialogApi.class);
    }

    public void attach(Linker linker) {
        this.externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", DialogApi.class);
        // Requests the members-only binding of JsApiService, so fields declared in the superclass
        // are injected after construction.
        this.supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", DialogApi.class, false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.externalIntentHandler);
        injectMembersBindings.add(this.supertype);
    }

    public DialogApi get() {
        // Construction has to come before injectMembers: the handler goes into the constructor,
        // and the superclass fields are filled in afterwards.
        DialogApi result = new DialogApi(this.externalIntentHandler.get());
        injectMembers(result);
        return result;
    }

    public void injectMembers(DialogApi object) {
        this.supertype.injectMembers(object);
    }
}
