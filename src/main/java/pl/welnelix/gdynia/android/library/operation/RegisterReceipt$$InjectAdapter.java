/*
 * Dagger members injector for RegisterReceipt. It has no provide key, so the graph cannot create
 * instances; it only fills fields of instances built elsewhere, such as by
 * OperationFactory.createRegisterReceipt. injectMembers sets _entitlementService, then passes the
 * object to the Operation members binding so inherited injected fields are filled too.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.entitlement.EntitlementService;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    super(null, "members/pl.welnelix.gdynia.android.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
        "pl.welnelix.gdynia.android.entitlement.EntitlementService", RegisterReceipt.class);
    // The "members/" key of Operation yields a binding that fills fields rather than one that
    // constructs an Operation.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/pl.welnelix.gdynia.android.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
