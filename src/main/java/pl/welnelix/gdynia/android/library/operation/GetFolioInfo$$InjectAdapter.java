/*
 * Dagger binding that fills the seven @Inject fields of an already constructed GetFolioInfo and
 * then delegates to the Operation members binding. attach must run first, since it resolves each
 * dependency through the Linker into the Binding fields. getDependencies then reports those
 * bindings so the object graph can link and validate them. injectMembers reads each binding's
 * get() and assigns the result straight to the matching package-visible field on the target.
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
 * Acts only as a MembersInjector; it cannot create GetFolioInfo instances itself.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo>
    implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects into existing
    // objects, and false marks it as not a singleton.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and GetFolioInfo.class is passed so a missing
    // binding can be reported against the class that needs it.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("pl.welnelix.gdynia.android.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("pl.welnelix.gdynia.android.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", GetFolioInfo.class);
    // Requests the members binding of the superclass so that fields declared on Operation are
    // injected as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into getBindings, because this
    // binding never provides instances.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(GetFolioInfo object) {
    // These fields stay null until attach has run, so calling this earlier ends in a
    // NullPointerException.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // The superclass is injected after the subclass fields, so Operation's members are filled
    // last.
    supertype.injectMembers(object);
  }
}
