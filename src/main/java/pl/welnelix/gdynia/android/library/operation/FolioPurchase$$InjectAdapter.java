/*
 * Links and applies member injection for FolioPurchase. attach requests bindings for
 * EntitlementService, TrackerService, PurchasingServiceFactory and PersistenceManager, plus the
 * members binding of the Operation superclass. getDependencies hands all five to the linker, and
 * injectMembers assigns the four fields before injecting the superclass. The bindings are null
 * until attach has run, so injectMembers depends on attach having been called first.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;

/**
 * A binding to inject the members of {@link FolioPurchase} when the class itself is requested or
 * injected.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  /**
   * Members binding for Operation, which sets the fields FolioPurchase inherits.
   */
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // Only the members key is given and the provides key is null, so this binding injects an
    // existing instance instead of creating one.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  /**
   * This method invokes {@code link Linker#requestBinding} for each dependency of this type.
   * {@code attach} is only useful for {@code MembersInjector} adapters.
   */
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", FolioPurchase.class);
    // Requested by its members key, so it supplies injection into an existing object rather than
    // an Operation instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", FolioPurchase.class, false, true);
  }

  /**
   * This method collects the dependencies returned by {@code attach}.
   * The injector uses this dependency list to determine which dependencies are necessary for
   * constructing the resulting set of injected objects.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
    // Mirrors attach, listing each requested binding so the injector knows this type depends on
    // it.
    dependencies.add(_entitlementService);
    dependencies.add(_trackerService);
    dependencies.add(_purchasingServiceFactory);
    dependencies.add(_persistenceManager);
    dependencies.add(supertype);
  }

  /**
   * Injects class fields,
   * then injects fields in the direct superclass.
   */
  @Override
  public void injectMembers(FolioPurchase object) {
    // Each get() supplies the instance for the matching field, and the superclass fields are
    // filled last.
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }
}
