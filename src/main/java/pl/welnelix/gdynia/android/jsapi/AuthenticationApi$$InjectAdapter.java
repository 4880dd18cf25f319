/*
 * Dagger binding for AuthenticationApi. attach resolves the AuthenticationProvider binding and the
 * JsApiService members binding, and getDependencies reports both. get constructs the service from
 * the provider, then injects the inherited members through the supertype binding. attach has to
 * run first, because both binding fields are null until it does.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
        implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
    private Binding<AuthenticationProvider> authenticationProvider;
    private Binding<JsApiService> supertype;

    public AuthenticationApi$$InjectAdapter() {
        // The true flag registers the binding as singleton, in line with @Singleton on
        // AuthenticationApi.
        super("pl.welnelix.gdynia.android.jsapi.AuthenticationApi", "members/pl.welnelix.gdynia.android.jsapi.AuthenticationApi", true, AuthenticationApi.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Ensure that dependencies are resolved properly
        authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationProvider", AuthenticationApi.class);
        // The members/ prefix requests the members-injection binding of JsApiService, not a
        // binding that constructs one.
        supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", AuthenticationApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Pass the resolved dependencies to Dagger
        getBindings.add(authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AuthenticationApi get() {
        // Create an AuthenticationApi instance
        AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
        // Inject fields/methods into it
        injectMembers(result);
        // Return what we created
        return result;
    }

    @Override
    public void injectMembers(AuthenticationApi object) {
        // Only the fields declared by JsApiService are filled here; the provider arrives through
        // the constructor call in get.
        supertype.injectMembers(object);
    }
}
