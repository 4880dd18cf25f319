/*
 * Fills the injected service fields of a LibraryUpdate, an object built by hand from its
 * LibraryModel rather than by the injector. attach asks the linker for seven service bindings and
 * for the members binding of the Operation superclass. getDependencies reports all of them as
 * member dependencies. injectMembers copies each service into the matching field, then hands the
 * object to the Operation binding for its inherited fields. attach must run before injectMembers,
 * since every binding field stays null until then.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;
import pl.welnelix.gdynia.android.utils.RenditionUtils;

/**
 * A manifest of {@code @Inject}-annotated constructors and fields.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding of Operation, kept so that fields declared on the superclass are injected too;
   * it never supplies an instance itself.
   */
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The provide key is null because LibraryUpdate is only member-injected, never constructed by
    // the graph; the "members/" key names that role and false marks it as not a singleton.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.LibraryUpdate", false, pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request passes LibraryUpdate.class as the requesting class; the cast is unchecked
    // because requestBinding returns an untyped binding.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementService", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.RenditionUtils", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("pl.welnelix.gdynia.android.distribution.DistributionService", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("pl.welnelix.gdynia.android.model.FolioFactory", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class);
    // Unlike the service requests, this one targets Operation's members key, and the two extra
    // flags relax the checks made on that binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", pl.welnelix.gdynia.android.library.operation.LibraryUpdate.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   *
   * @param getBindings the set to which this binding's regular dependencies
   *     should be added.
   * @param injectMembersBindings the set to which this binding's members
   *     (injected fields and methods) dependencies should be added.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, as this adapter
    // injects fields only and has no constructor arguments to supply.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * using the injected bindings.
   */
  @Override public void injectMembers(LibraryUpdate object) {
    // get() runs on every injectMembers call, so each LibraryUpdate receives whatever instance the
    // binding yields at that moment.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Done after the subclass fields; this call fills only the members that Operation declares,
    // which this adapter never assigns directly.
    supertype.injectMembers(object);
  }

}
