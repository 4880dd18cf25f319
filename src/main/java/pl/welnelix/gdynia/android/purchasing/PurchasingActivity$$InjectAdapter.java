/*
 * Dagger members binding for PurchasingActivity. attach gets the PurchasingServiceFactory binding
 * and the DpsFragmentActivity members binding from the linker. injectMembers sets
 * _purchasingServiceFactory and then lets the superclass binding fill the inherited fields. Its
 * provide key is null, so Dagger can only fill in an existing activity and never constructs one.
 */
package pl.welnelix.gdynia.android.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.utils.DpsFragmentActivity;

public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity> implements MembersInjector<PurchasingActivity> {
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<DpsFragmentActivity> supertype;

  public PurchasingActivity$$InjectAdapter() {
    super(null, "members/pl.welnelix.gdynia.android.purchasing.PurchasingActivity", NOT_SINGLETON, PurchasingActivity.class);
  }

  @Override public void attach(Linker linker) {
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
    supertype = (Binding<DpsFragmentActivity>) linker.requestBinding("members/pl.welnelix.gdynia.android.utils.DpsFragmentActivity", PurchasingActivity.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members-injection set, because this binding only injects fields.
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PurchasingActivity object) {
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    // The superclass binding runs after this class's own field is set.
    supertype.injectMembers(object);
  }

}
