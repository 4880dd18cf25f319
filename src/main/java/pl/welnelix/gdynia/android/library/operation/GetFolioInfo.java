/*
 * Refreshes one library item, found by product id, from the distribution server and the in-app
 * purchasing store, and writes the result into the LibraryModel. doWork first looks up any stored
 * Folio for the id, fetches descriptors, and keeps the first one with a usable rendition. It then
 * registers store receipts, syncs subscriptions against the model, and copies entitlement, price
 * and store description onto that descriptor. Finally it updates, replaces or creates the Folio in
 * the model. Cancellation checkpoints sit between the network and store steps, and _existingFolio
 * carries the outcome to callers through getFolio.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.entitlement.Entitlement;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.exceptions.DistributionException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.Subscription;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.purchasing.Product;
import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;
import pl.welnelix.gdynia.android.purchasing.Receipt;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.RenditionUtils;

/**
 * The Void type parameter means the work is done for its side effects on the LibraryModel and on
 * _existingFolio, not for a returned value.
 */
public class GetFolioInfo extends Operation<Void> {
    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;
    @Inject SettingsService _settingsService;

    /**
     * Either preset by a subclass or filled from the database, and replaced when the folio is
     * recreated; stays null until doWork finds or creates one.
     */
    protected Folio _existingFolio = null;
    private LibraryModel _libraryModel;
    private final String _productId;

    public GetFolioInfo(LibraryModel libraryModel, String productId) {
        super(true);
        _libraryModel = libraryModel;
        // Marks the operation as cancelable; the checkForInterruption calls in doWork are where
        // this takes effect.
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The model is set as owner only after injection completes, which is why this is done here
        // and not in the constructor.
        setOwner(_libraryModel);
    }

    public Folio getFolio() {
        // After doWork returns early because no rendition qualified, this still returns the folio
        // that was just removed and unpersisted.
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {
        // Get the folio descriptor from DPS
        FolioDescriptor descriptor = null;
        boolean didChange = false;

        // The database is only queried when no folio is already set, and a SQLException is only
        // logged, so the run continues as if no folio were stored.
        if (_existingFolio == null) {
            try {
                // Several rows may share a product id, but only the first match is used.
                List<Folio> es = Folio.getDao().queryForEq("productId", _productId);
                if (es != null && es.size() > 0) {
                    _existingFolio = es.get(0);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, 
                        "Failure reading from Folio table");
            }
        }
        
        DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);
        try {
            checkResponse(response);
        } catch (DistributionException e) {
            // The failure is logged and may be shown to the user before it is rethrown, so the
            // operation still fails for its caller.
            handleException(e, response);
            throw e;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // Only a successful response with a descriptor list gets here; a 304 passes checkResponse
        // but skips this block, leaving descriptor null.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
            if (response.descriptors.size() > 0) {
                List<FolioDescriptor> qualifyingFolios = _renditionUtils.filterFolioByRenditions(response.descriptors);
                // If no descriptor has a usable rendition, the filter is assumed to return an
                // empty list, and descriptor then stays null, as when the server returned an
                // empty list.
                if (!qualifyingFolios.isEmpty()) {
                    descriptor = qualifyingFolios.get(0);
                }
            }

            // If no descriptor is returned (i.e. no valid rendition) but we have a folio,
            // remove it and leave without making further changes.
            if (descriptor == null && 
                    _existingFolio != null) {
                // Removing from the model before unpersisting keeps the library view from holding
                // a folio whose stored row is gone.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // Update entitlement and store information on the descriptor
        if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)) {
            // Only this path sets didChange, so a descriptor with an empty productId is still
            // applied to the folio but the model is not persisted.
            didChange = true;
            // this issue is free but the item is non free, just update the price
            if (_existingFolio != null && !_existingFolio.isFree() && descriptor.isFree) {
                descriptor.price = "";
            }

            // Now determine whether there are entitlements to update

            // Clone the subscription map to help us track of which subscriptions we find in IAP and
            // which ones are only in our directory. Those found in our directory should be removed,
            // since that means we're no longer subscribed to those items.
            Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsClone = _libraryModel.getSubscriptions().clone();

            List<Receipt> receipts = null;
            try {
                // When no purchasing service exists, receipts stays null and the whole receipt
                // block is skipped, including the removal of stale subscriptions.
                if (_purchasingServiceFactory.getPurchasingService() != null) {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, 
                        "Got an interrupted exception while attempting to retrieve receipts from " +
                        "purchasing store.");
            }

            if (receipts != null) {
                boolean subscriptionWasAdded = false;

                // Iterate through all the receipts, register them, and find out if any folios
                // belong to the user's subscriptions
                for (Receipt receipt : receipts) {
                    // Single-issue receipts matter only when they are for this folio's product;
                    // those for other products are ignored here.
                    if (receipt.type == Product.Type.SINGLE) {
                        // Register the receipt if we haven't already
                        if (receipt.productId.equals(descriptor.productId)) {
                            String entitlementType = null;
                            if (_existingFolio != null) {
                                entitlementType = _existingFolio.getEntitlementType();
                            }
                            // A new folio has no entitlement type and is always registered; an
                            // existing one is retried only when its type is empty or UNSYNCED, so
                            // a stored "receipt" entitlement is not registered again.
                            if (Strings.isNullOrEmpty(entitlementType) || 
                                    entitlementType.equals("UNSYNCED")) {
                                // If registerReceipt throws, the error code decides whether the
                                // folio stays unentitled or is marked as unsynced.
                                try {
                                    _entitlementService.registerReceipt(descriptor.id, receipt);
                                    descriptor.entitlementType = "receipt";
                                } catch (Exception e) {
                                    if (e instanceof ViewerException && 
                                            ((((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) ||
                                             (((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) ||
                                             (((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, 
                                                "Receipt validation for %s failed. Folio not marked entitled.", 
                                                descriptor.productId);
                                    } else {
                                        // Because UNSYNCED passes the check above, a later run
                                        // will try registering this receipt again.
                                        descriptor.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, 
                                                "Receipt validation for %s failed. Folio marked as unsynced.", 
                                                descriptor.productId);
                                    }
                                }
                            }
                        }
                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        List<Subscription> subscriptions = new ArrayList<Subscription>();
                        // The subscription built from the receipt serves only as a lookup key when
                        // one with the same hash key is already in the model.
                        Subscription subscription = _folioFactory.createSubscription(receipt);

                        if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                            try {
                                // Registration runs before the subscription is added, so a
                                // subscription the service rejects never enters the model.
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                subscriptions.add(subscription);
                                _libraryModel.addSubscriptions(_key, subscriptions);
                                subscriptionWasAdded = true;
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, 
                                        "Receipt validation for subscription %s failed. Not added " +
                                        "to subscription list", receipt.productId);
                            }
                        } else {
                            Subscription existingSub = _libraryModel.getSubscriptions().get(subscription.getHashKey());
                            subscriptionWasAdded = existingSub.updateWith(_key, receipt) || subscriptionWasAdded;
                        }

                        // Remove this subscription from the clone since it is found in IAP and our
                        // directory (i.e. it was added or updated).
                        subscriptionsClone.remove(subscription.getHashKey());
                    }
                }

                // The subscription clone should now have only the subscriptions we found in our directory,
                // but could not find relation to a subscription in IAP.
                if (subscriptionsClone.size() > 0) {
                    // For example, if the model holds subscriptions A and B and the receipts
                    // contain only A, B is left in the clone and is removed from the model and
                    // from storage here.
                    List<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(subscriptionsClone.values());

                    _libraryModel.removeSubscriptions(_key, subscriptionsToRemove);

                    for (Subscription subscriptionToRemove : subscriptionsToRemove) {
                        subscriptionToRemove.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // Get the Entitlements we have for the current publication
            List<Entitlement> entitlements =  _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));

            Entitlement entitlement = null;
            if (entitlements != null) {
                // Only the first entitlement is applied; any further ones are ignored.
                entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;

                // Set the entitlement information on the folio
                if (entitlement != null) {
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    // An empty list clears the type set by receipt registration, while a null list
                    // leaves that type untouched.
                    descriptor.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // Get the price and store description from the purchasing store.
            List<Product> productInfo = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            if (productInfo != null) {
                // With more than one product only an error is logged and price and description
                // keep their earlier values; with none the price is cleared; a null result changes
                // nothing.
                if (productInfo.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, 
                            "More then one productInfo returned for a single productId");
                } else if (productInfo.size() == 1) {
                    Product product = productInfo.get(0);
                    updatePrice(descriptor, product.price);
                    updateStoreDescription(descriptor, product.description);
                } else {
                    updatePrice(descriptor, null);
                }
            }
        }

        // Update the folio in _libraryModel and _existingFolio, creating if needed.
        if (descriptor == null) {
            throw new IllegalArgumentException("No folio found with the provided productId");
        } else if (_existingFolio != null) {
            // Same id means the same folio, so it is updated in place with the new descriptor.
            if (_existingFolio.getId().equals(descriptor.id)) {
                _existingFolio.updateWith(_key, descriptor);
            } else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                // Remove the folio and create one with _folioFactory
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();

                Folio folio = _folioFactory.createFolio(descriptor);
                _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                
                _existingFolio = folio;
            }
        } else {
            // No stored folio existed, so a new one is created from the descriptor and added to
            // the model.
            Folio folio = _folioFactory.createFolio(descriptor);
            _libraryModel.addFolios(_key, Lists.newArrayList(folio));
            
            _existingFolio = folio;
        }

        // The model is persisted only when entitlement and store data were refreshed, not when the
        // folio was merely updated or created from a descriptor without a productId.
        if (didChange) {
            _libraryModel.persist();
        }
    }

    /**
     * Returns null when the purchasing service is absent or the call is interrupted, which doWork
     * treats as "leave price and description alone".
     */
    private List<Product> getProductInfo(String productId) {
        List<Product> productInfo = null;

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                productInfo = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, 
                    "Got an interrupted exception while attempting to retrieve products from " +
                    "purchasing store.");
        }
        
        return productInfo;
    }

    /**
     * The checks run in a fixed order: an expired ticket wins over every other condition, then a
     * missing response or missing descriptors, then a bad status code.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response)
            throws DistributionException {

        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, 
                    "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        // A successful code with a null descriptor list is treated the same as no response at all.
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, 
                    "UpdateLibrary Failed due to null response", null, null, 0);
        }

        // Note: 304 (not modified) is not treated as a failure
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            // For example, a 500 response is rejected here and the code 500 is carried in the
            // exception, while a 304 passes.
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, 
                    "UpdateLibrary Failed due to Bad Distribution Response", null,
                    null, response.responseCode);
        }
    }

    /**
     * Shows a native alert only when the library has no folios to fall back on or the ticket is
     * invalid; otherwise the error is only logged.
     */
    private void handleException(final DistributionException e, 
            DistributionService.GetFoliosResponse response) {

        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, 
                "Unable to check response code after attempting to get folios from distribution server. " +
                "Response: %s", response);
        if (_libraryModel.getFolios().isEmpty() || 
                    e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // The alert is shown only while a LibraryActivity is current and has not disabled
            // native alerts; every other case takes the logging branch.
            if (currentActivity != null && currentActivity instanceof LibraryActivity && 
                    ((LibraryActivity)currentActivity).shouldDisableNativeAlert() == false) {
                // The dialog is built inside runOnUiThread because Android requires UI work on the
                // main thread, while this method runs wherever the operation does.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String message = e.getUserFacingErrorMessage();
                        AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
                        alert.setMessage(message);
                        // A null listener means the OK button only dismisses the dialog.
                        alert.setNegativeButton(R.string.ok, null);
                        alert.create().show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, 
                        "Cannot show exception dialog because the currentActivity is null");
            }

        }
    }

    /**
     * A null or empty price is stored as "", so the descriptor never holds a null price from this
     * path; for example, a store price of null becomes "".
     */
    private void updatePrice(FolioDescriptor folio, String price) {
        if (!Strings.isNullOrEmpty(price)) {
            folio.price = price;
        } else {
            folio.price = "";
        }
    }

    /**
     * Same rule as updatePrice: a null or empty store description becomes "".
     */
    private void updateStoreDescription(FolioDescriptor folio, 
            String storeDescription) {

        if (!Strings.isNullOrEmpty(storeDescription)) {
            folio.storeDescription = storeDescription;
        } else {
            folio.storeDescription = "";
        }
    }
}
