/*
 * Links and applies member injection for FolioParse. attach asks the linker for an
 * OperationFactory binding and for the members binding of the Operation superclass.
 * getDependencies reports both bindings, and injectMembers sets _operationFactory and then
 * delegates to the superclass binding. Both bindings stay null until attach has run, so attach
 * must come before injectMembers.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the members of {@link FolioParse} when the class itself is requested or
 * injected.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // The null first argument leaves no provides key, so only the members key is registered and
    // this binding injects an existing FolioParse rather than building one.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.FolioParse", false, FolioParse.class);
  }

  /**
   * This method invokes {@code link Linker#requestBinding} for each dependency of this type.
   * {@code attach} is only useful for {@code MembersInjector} adapters.
   */
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.OperationFactory", FolioParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", FolioParse.class, false, true);
  }

  /**
   * This method collects the dependencies returned by {@code attach}.
   * The injector uses this dependency list to determine which dependencies are necessary for
   * constructing the resulting set of injected objects.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
    dependencies.add(_operationFactory);
    dependencies.add(supertype);
  }

  /**
   * Injects class fields,
   * then injects fields in the direct superclass.
   */
  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    // The superclass runs second, so Operation's inherited fields are also set by the time this
    // returns.
    supertype.injectMembers(object);
  }
}
