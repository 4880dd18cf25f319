package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.library.operation.OperationManager;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<TransactionApi>} implementation which satisfies Dagger's
 * infrastructure requirements including: Injecting the members of this class
 * and providing instances of it.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
		implements MembersInjector<TransactionApi>, Provider<TransactionApi>
{
	private Binding<OperationFactory> _libraryOperationFactory;
	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<LibraryModel> _libraryModel;
	private Binding<OperationManager> _operationManager;
	private Binding<BackgroundExecutor> _executor;
	private Binding<JsApiService> jsApiServiceBinding;

	public TransactionApi$$InjectAdapter()
	{
		super("pl.welnelix.gdynia.android.jsapi.TransactionApi", "members/pl.welnelix.gdynia.android.jsapi.TransactionApi",
				true, TransactionApi.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding(
				"pl.welnelix.gdynia.android.library.operation.OperationFactory", TransactionApi.class);
		_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
				"pl.welnelix.gdynia.android.auth.AuthenticationProvider", TransactionApi.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding(
				"pl.welnelix.gdynia.android.library.model.LibraryModel", TransactionApi.class);
		_operationManager = (Binding<OperationManager>) linker.requestBinding(
				"pl.welnelix.gdynia.android.library.operation.OperationManager", TransactionApi.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", TransactionApi.class);
		// This requests the members-injection binding of the superclass, so JsApiService fields
		// are injected too. The last two arguments make it a members-only request that need not be
		// injectable itself.
		jsApiServiceBinding = (Binding<JsApiService>) linker.requestBinding(
				"members/pl.welnelix.gdynia.android.jsapi.JsApiService", TransactionApi.class, false, true);
	}

	/**
	 * Collects the bindings needed to inject the members of this class,
	 * including those of its superclass.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_libraryOperationFactory);
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(jsApiServiceBinding);
	}

	/**
	 * Returns a fully-injected instance of this class using field and/or method
	 * injection. Uses the no-arguments constructor for creation.
	 */
	@Override
	public TransactionApi get()
	{
		// The constructor takes no arguments; all dependencies arrive through field injection
		// next.
		TransactionApi result = new TransactionApi();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the @Inject fields of the provided instance, then the members
	 * of its superclass.
	 */
	@Override
	public void injectMembers(TransactionApi object)
	{
		object._libraryOperationFactory = _libraryOperationFactory.get();
		object._authenticationProvider = _authenticationProvider.get();
		object._libraryModel = _libraryModel.get();
		object._operationManager = _operationManager.get();
		object._executor = _executor.get();
		// The superclass members are injected after this class's own fields.
		jsApiServiceBinding.injectMembers(object);
	}
}
