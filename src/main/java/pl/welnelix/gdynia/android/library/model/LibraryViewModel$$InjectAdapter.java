/*
 * Lets Dagger build LibraryViewModel as a singleton. attach asks the Linker for one binding per
 * dependency, and getDependencies reports them. get constructs the view model from a SignalFactory
 * and a LibraryModel, then fills its five injected fields through injectMembers. attach must run
 * before get or injectMembers, because until then every binding field is null.
 */
package pl.welnelix.gdynia.android.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.operation.OperationManager;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.RenditionUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Dagger Adapter for {@link LibraryViewModel}.
 *
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
        implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {

    private Binding<LibraryModel> constructorLibraryModelBinding;
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<LibraryModel> libraryModelBinding;
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<RenditionUtils> renditionUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<OperationManager> operationManagerBinding;

    public LibraryViewModel$$InjectAdapter() {
        // The class's canonical name is the key for providing instances, and the "members/" key is
        // for field injection; the true flag marks the binding as a singleton.
        super(LibraryViewModel.class.getCanonicalName(), "members/" + LibraryViewModel.class.getCanonicalName(), true, LibraryViewModel.class);
    }

    @Override
    public void attach(final Linker linker) {
        signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", LibraryViewModel.class);
        constructorLibraryModelBinding = (Binding<LibraryModel>)linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", LibraryViewModel.class);
        // Same key as the constructor's LibraryModel, requested again so the _libraryModel field
        // has its own binding.
        libraryModelBinding = (Binding<LibraryModel>)linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", LibraryViewModel.class);
        executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
        renditionUtilsBinding = (Binding<RenditionUtils>)linker.requestBinding("pl.welnelix.gdynia.android.utils.RenditionUtils", LibraryViewModel.class);
        settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", LibraryViewModel.class);
        operationManagerBinding = (Binding<OperationManager>)linker.requestBinding("pl.welnelix.gdynia.android.library.operation.OperationManager", LibraryViewModel.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go into getBindings and field dependencies into
        // injectMembersBindings, mirroring what get and injectMembers read.
        getBindings.add(signalFactoryBinding);
        getBindings.add(constructorLibraryModelBinding);
        injectMembersBindings.add(libraryModelBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(renditionUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
        injectMembersBindings.add(operationManagerBinding);
    }

    @Override
    public LibraryViewModel get() {
        // Only the two constructor bindings are used here; the remaining five are applied by
        // injectMembers right after.
        final LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), constructorLibraryModelBinding.get());

        injectMembers(result);

        return result;
    }

    @Override
    public void injectMembers(final LibraryViewModel object) {
        // Writes straight to the package-private fields, which works only because this adapter
        // lives in the same package. The LibraryViewModel constructor also injects itself from the
        // application graph, so these assignments overwrite whatever it set.
        object._libraryModel = libraryModelBinding.get();
        object._executor = executorBinding.get();
        object._renditionUtils = renditionUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
        object._operationManager = operationManagerBinding.get();
    }
}
