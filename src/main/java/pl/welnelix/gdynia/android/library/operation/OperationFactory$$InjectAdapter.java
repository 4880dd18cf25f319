/*
 * Dagger binding that provides OperationFactory as a singleton. attach looks up the ObjectGraph
 * binding. get calls the no-argument constructor and then injectMembers, which copies the graph
 * into the factory's _applicationGraph field. attach must run before get or injectMembers, because
 * the binding field is null until linked.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements Provider<OperationFactory>, MembersInjector<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.library.operation.OperationFactory", "members/pl.welnelix.gdynia.android.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding(
        "dagger.ObjectGraph", OperationFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The graph is listed as a members dependency, not a get dependency, because it reaches the
    // factory through a field rather than the constructor.
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
