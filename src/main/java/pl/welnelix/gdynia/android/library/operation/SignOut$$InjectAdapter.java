/*
 * Binds SignOut into the Dagger object graph. attach asks the linker for one binding per injected
 * SignOut field, plus the members binding of its Operation superclass. getDependencies reports all
 * of them as members-injection dependencies, and get builds a SignOut with its no-argument
 * constructor and then fills its fields. attach has to run before get or injectMembers, because
 * every binding field is null until then.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<EntitlementService> _entitlementService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter() {
        // The first key serves provider requests and the members/ key serves field-only injection.
        // The false flag marks the binding as not a singleton, so each get call builds a new
        // SignOut.
        super("pl.welnelix.gdynia.android.library.operation.SignOut", "members/pl.welnelix.gdynia.android.library.operation.SignOut", false, SignOut.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationProvider", SignOut.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementService", SignOut.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", SignOut.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", SignOut.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", SignOut.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", SignOut.class);
        // This asks for Operation's members-injection binding rather than a provider, so the
        // inherited @Inject fields can be filled on the same SignOut object.
        supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", SignOut.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into the members set and none go into getBindings, because
        // construction uses the plain constructor and needs no injected values.
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOut get() {
        SignOut result = new SignOut();
        // Fields are filled before the instance is returned, so callers of get never receive a
        // SignOut with null services.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOut object) {
        object._authenticationProvider = _authenticationProvider.get();
        object._entitlementService = _entitlementService.get();
        object._libraryModel = _libraryModel.get();
        object._networkUtils = _networkUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._settingsService = _settingsService.get();
        // Superclass fields are injected after SignOut's own fields, against the same object.
        supertype.injectMembers(object);
    }

}
