/*
 * Builds and injects Operation instances for Dagger. attach() resolves the operation manager,
 * signal factory and background executor. get() creates an Operation with its no-argument
 * constructor and fills those three fields. injectMembers() is also reached from subclass adapters
 * such as the one for LoadPreview. attach() must have run before either get() or injectMembers().
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@code dagger.internal.Binding<T>} implementation which satisfies two
 * duties:
 * <ul>
 * <li>Injects fields of {@code Operation<T>} which are annotated with
 * {@code @Inject}</li>
 * <li>Satisfies requests for JIT bindings to {@code Operation<T>}s.</li>
 * </ul>
 */
public final class Operation$$InjectAdapter extends
	Binding<Operation> implements Provider<Operation>, MembersInjector<Operation>
{

	private Binding<OperationManager> _operationManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;

	public Operation$$InjectAdapter()
	{
		// Unlike the LoadPreview adapter it has a provide key, which lets this binding both create
		// instances and inject existing ones.
		super("pl.welnelix.gdynia.android.library.operation.Operation<T>", "members/pl.welnelix.gdynia.android.library.operation.Operation", false, Operation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_operationManager = (Binding<OperationManager>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.OperationManager", Operation.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", Operation.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", Operation.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings)
	{
		// All three go into the injected set and none into the get set, because the only
		// constructor used takes no arguments.
		injectedBindings.add(_operationManager);
		injectedBindings.add(_signalFactory);
		injectedBindings.add(_executor);
	}

	@Override
	public Operation get() {
		Operation result =  new Operation();
		// Only fields are set here; postConstruct() is not called, so the signals are still null.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(Operation object)
	{
		object._operationManager = _operationManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
	}

}
