/*
 * Dagger binding that provides OperationManager as a singleton through constructor injection.
 * attach looks up the BackgroundExecutor binding, and get passes that executor straight into the
 * constructor. It offers no members injection, only a Provider.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.library.operation.OperationManager", "members/pl.welnelix.gdynia.android.library.operation.OperationManager", true, OperationManager.class);
  }

  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes in getBindings because it is needed to call the constructor, not to fill
    // fields afterwards.
    getBindings.add(executor);
  }

  @Override
  public OperationManager get() {
    OperationManager result = new OperationManager(executor.get());
    return result;
  }
}
