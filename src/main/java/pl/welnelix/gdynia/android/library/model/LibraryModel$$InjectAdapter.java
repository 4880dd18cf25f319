/*
 * Builds and fills LibraryModel objects for Dagger's runtime graph. The linker first calls attach,
 * which looks up one binding per dependency by its key; get and injectMembers then read from those
 * bindings, so they must run only after attach. get passes the SignalFactory and
 * AuthenticationProvider to the constructor and then calls injectMembers, which sets the seven
 * injected fields. getDependencies reports the same bindings, split into constructor needs and
 * field needs.
 */
package pl.welnelix.gdynia.android.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.AssetUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A class to perform dagger injection
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
        implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
    /**
     * Feeds the constructor's first argument; authenticationProviderBinding feeds the second. The
     * fields below it feed the injected fields.
     */
    private Binding<SignalFactory> signalFactoryParamBinding;
    private Binding<AuthenticationProvider> authenticationProviderBinding;
    private Binding<PersistenceManager> persistenceManagerBinding;
    private Binding<OperationFactory> operationFactoryBinding;
    private Binding<BackgroundExecutor> executorBinding;
    /**
     * Kept apart from signalFactoryParamBinding even though both use the same key, because one
     * serves the constructor and the other the _signalFactory field.
     */
    private Binding<SignalFactory> signalFactoryFieldBinding;
    private Binding<FolioFactory> folioFactoryBinding;
    private Binding<AssetUtils> assetUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;

    public LibraryModel$$InjectAdapter() {
        // The arguments are the provide key, the members key, true to mark the binding as a
        // singleton (matching the @Singleton on LibraryModel), and the class that requires the
        // bindings.
        super("pl.welnelix.gdynia.android.library.model.LibraryModel", "members/pl.welnelix.gdynia.android.library.model.LibraryModel", true, LibraryModel.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Every binding field stays null until this runs, so calling get or injectMembers before
        // attach fails on the first .get().
        signalFactoryParamBinding = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", LibraryModel.class);
        authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationProvider", LibraryModel.class);
        persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", LibraryModel.class);
        operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.OperationFactory", LibraryModel.class);
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", LibraryModel.class);
        signalFactoryFieldBinding = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", LibraryModel.class);
        folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("pl.welnelix.gdynia.android.model.FolioFactory", LibraryModel.class);
        assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.AssetUtils", LibraryModel.class);
        settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", LibraryModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The two constructor bindings go into getBindings and the seven field bindings into
        // injectMembersBindings, mirroring how get and injectMembers use them.
        getBindings.add(signalFactoryParamBinding);
        getBindings.add(authenticationProviderBinding);
        injectMembersBindings.add(persistenceManagerBinding);
        injectMembersBindings.add(operationFactoryBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(signalFactoryFieldBinding);
        injectMembersBindings.add(folioFactoryBinding);
        injectMembersBindings.add(assetUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
    }

    @Override
    public LibraryModel get() {
        // The constructor runs first and attaches the authentication handler, so that handler is
        // live before any injected field is set.
        LibraryModel result = new LibraryModel(signalFactoryParamBinding.get(), authenticationProviderBinding.get());
        // Without this call every field such as _operationFactory and _executor would stay null,
        // and update or signIn would fail.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryModel object) {
        // Overwrites all seven fields on the given object, so calling it on an existing instance
        // replaces any values it already held.
        object._persistenceManager = persistenceManagerBinding.get();
        object._operationFactory = operationFactoryBinding.get();
        object._executor = executorBinding.get();
        object._signalFactory = signalFactoryFieldBinding.get();
        object._folioFactory = folioFactoryBinding.get();
        object._assetUtils = assetUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
    }
}
