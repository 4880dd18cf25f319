package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.library.FolioOpenController;

/**
 * A binding for {@link pl.welnelix.gdynia.android.library.operation.ViewFolio}'s members. This
 * implements type-safe, generated bindings for members of a type.
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // The null provide key means this binding only injects members and never creates a ViewFolio.
    // The folio comes from the constructor.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.ViewFolio", NOT_SINGLETON, ViewFolio.class);
  }

  /**
   * Links this against bindings required to inject its members. Invoked by the dependency
   * injector when all bindings in the object graph are known.
   *
   * @param linker the binding factory used to resolve dependencies.
   */
  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding(
        "pl.welnelix.gdynia.android.library.FolioOpenController", ViewFolio.class);
    // The trailing false lets Operation have no injectable members of its own without failing the
    // link.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/pl.welnelix.gdynia.android.library.operation.Operation", ViewFolio.class,
        false, true);
  }

  /**
   * Adds the dependencies of this member to {@code dependencies}.
   * Invoked by the dependency injector when all bindings in the
   * object graph are known.
   *
   * @param getBindings the collection to which dependencies are added
   * @param injectMembersBindings the collection to which members-only dependencies are added
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects members on {@code object}. This includes members injected with either
   * {@literal @}{@link javax.inject.Inject} or {@literal @}{@link dagger.Provides}.
   *
   * @param object the object whose members should be injected.
   */
  @Override
  public void injectMembers(ViewFolio object) {
    // The controller is set before the members of Operation are injected.
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
