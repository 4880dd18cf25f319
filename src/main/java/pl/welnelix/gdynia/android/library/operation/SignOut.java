/*
 * Signs the user out, then reconciles the local folio library with the user's remaining rights.
 * doWork first calls logout and then branches on a setting. In one mode it cancels downloads and
 * drops folios that are not installed. Otherwise it cancels paid, entitled downloads, then fetches
 * entitlements when online and rewrites or clears each folio's entitlement fields by product id.
 * If offline or the fetch fails, it only clears "integrator" entitlements. Folio updates pass the
 * inherited _key, and changes are saved through the library model.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.Entitlement;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

public class SignOut extends Operation<Void> {
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // This uses an injected field, so it must run after member injection or the owner would be
        // null.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Collects whether any folio changed, so the library is persisted at most once per path.
        boolean modified = false;

        // Logout runs before either branch, whatever the setting.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else {
            // Maps each product id to its folios. One id can map to several folios, and re-adding
            // the same folio under an id has no effect.
            Multimap<String, Folio> assocProdIdAndFolios = HashMultimap.create();

            for (Folio folio : _libraryModel.getFolios().values()) {
                // the folio must have a product id
                if (Strings.isNullOrEmpty(folio.getProductId())) {
                    continue;
                }

                // The folio is recorded before the free and download checks, so free and idle
                // folios still take part in the entitlement reconciliation below.
                assocProdIdAndFolios.put(folio.getProductId(), folio);

                // ignore the free publications
                if (folio.isFree()) {
                    continue;
                }

                // ignore the non-downloading or non-entitlement owning folios
                if ((!folio.isDownloading()) || (folio.getEntitlementType() == null)) {
                    continue;
                }

                Operation operation = folio.getCurrentStateChangingOperation();
                if (operation == null) {
                    continue;
                }

                if (operation instanceof BaseFolioDownload) {
                    operation.cancel();
                }
            }

            if (_networkUtils.isOnline()) {
                try {
                    List<Entitlement> entitlements = _entitlementService.getEntitlements();
                    // A null list leaves every folio as is, and nothing is persisted on this path.
                    if (entitlements != null) {
                        for (Entitlement entitlement : entitlements) {
                            Collection<Folio> folios = assocProdIdAndFolios.get(entitlement.productId);
                            // Multimap.get returns an empty collection, never null, for an unknown
                            // product id, so this check is what detects unmatched entitlements.
                            if (!folios.isEmpty()) {
                                for (Folio folio : folios) {
                                    FolioDescriptor descriptor = new FolioDescriptor();
                                    descriptor.id = folio.getId();
                                    // Null entitlement fields become empty strings in the
                                    // descriptor.
                                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                                    boolean modif = folio.updateWith(_key, descriptor);
                                    modified = modif || modified;
                                }
                                // Dropping matched ids leaves only unentitled folios for the next
                                // loop. For example, with folio A under p1 and folio B under p2
                                // and one entitlement for p1, A is updated and B's entitlement
                                // type is cleared.
                                assocProdIdAndFolios.removeAll(entitlement.productId);
                            } else {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION,
                                        "A pending update for folio with product id %scould not complete because the folio could not be found.",
                                        entitlement.productId);
                            }
                        }

                        for (Folio folio : assocProdIdAndFolios.values()) {
                            FolioDescriptor descriptor = new FolioDescriptor();
                            descriptor.id = folio.getId();
                            descriptor.entitlementType = "";
                            boolean modif = folio.updateWith(_key, descriptor);
                            modified = modif || modified;
                        }

                        if (modified) {
                            _libraryModel.persist();
                            // already persisted, nothing left to save below
                            modified = false;
                        }
                    }
                } catch (EntitlementException e) {
                    // A failed fetch falls back to clearing only integrator entitlements. Changes
                    // from the earlier loops are kept in modified and saved below.
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
                    // if we have integrator entitlements owned by the publications, unassociate them from the publications
                    boolean modif = clearIntegratorEntitlements(assocProdIdAndFolios.values());
                    modified = modif || modified;
                }
            } else if (clearIntegratorEntitlements(assocProdIdAndFolios.values())) {
                modified = true;
            }
            if (modified == true) {
                _libraryModel.persist();
            }
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable {
        // Folios are collected first and removed after the loop, so the model's folio map is not
        // changed while it is being iterated.
        List<Folio> folios2Remove = new ArrayList<>();
        for (Folio folio : _libraryModel.getFolios().values()) {
            Operation operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof BaseFolioDownload) {
                operation.cancel();
            }

            // Every folio that is not installed is dropped, including one whose download was just
            // cancelled.
            if (!folio.isInstalled()) {
                folios2Remove.add(folio);
            }
        }

        if (folios2Remove.size() > 0) {
            // The model is saved without the removed folios before each folio's own stored data is
            // deleted.
            _libraryModel.removeFolios(_key, folios2Remove);
            _libraryModel.persist();

            for (Folio folio : folios2Remove) {
                folio.unpersist();
            }
        }
    }

    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean modified = false;
        for (Folio folio : folios) {
            // Comparing from the literal also handles a null entitlement type.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor descriptor = new FolioDescriptor();
                descriptor.id = folio.getId();
                descriptor.entitlementType = "";
                // The call sits left of || so updateWith runs for every folio. Reversed, the
                // short-circuit would skip updates after the first change.
                modified = folio.updateWith(_key, descriptor) || modified;
            }
        }
        return modified;
    }
}
