package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.model.FolioFactory;

/**
 * A binding for {@link pl.welnelix.gdynia.android.library.operation.Subscribe}'s members. This
 * implements type-safe, generated bindings for members of a type.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // The null provide key means this binding only injects members and never creates a Subscribe
    // itself. Subscribe instances are made through its constructor, which needs the model, product
    // id and response.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.Subscribe", NOT_SINGLETON, Subscribe.class);
  }

  /**
   * Links this against bindings required to inject its members. Invoked by the dependency
   * injector when all bindings in the object graph are known.
   *
   * @param linker the binding factory used to resolve dependencies.
   */
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
        "pl.welnelix.gdynia.android.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding(
        "pl.welnelix.gdynia.android.model.FolioFactory", Subscribe.class);
    // The trailing false lets Operation have no injectable members of its own without failing the
    // link.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/pl.welnelix.gdynia.android.library.operation.Operation", Subscribe.class,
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
    // All three are members-only dependencies. Subscribe is never provided through getBindings.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects members on {@code object}. This includes members injected with either
   * {@literal @}{@link javax.inject.Inject} or {@literal @}{@link dagger.Provides}.
   *
   * @param object the object whose members should be injected.
   */
  @Override
  public void injectMembers(Subscribe object) {
    // The fields of Subscribe are set before the members of Operation are injected through the
    // supertype binding.
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
