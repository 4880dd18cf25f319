package pl.welnelix.gdynia.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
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
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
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

public class LibraryUpdate extends Operation<Void>
{
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    SettingsService _settingsService;
    @Inject
    DistributionService _distributionService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;

    /**
     * The library model
     */
    private LibraryModel _libraryModel;
    
    /**
     * A copy of the library's folios; entries still left after processing the server list are removed
     */
    Map<String, Folio> _pendingRemovals = null;

    /**
     * Descriptors waiting for store price, description and entitlement data, keyed by product ID.
     * It is non-null only while doWork runs.
     */
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    /**
     * ctor
     * @param libraryModel The library model that will be updated
     */
    public LibraryUpdate(LibraryModel libraryModel)
    {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    /**
     * Lifecycle callback for when the requesting object has been deserialized
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Get the latest list of folios from the distribution server, and update our library accordingly
     */
    @Override
    public void doWork()
       throws Throwable
    {
        /*
         * Copy the existing set of folios in the model, then compare the new list to these.
         * Folios missing from the new list are removed, while new folios are added and then the model is persisted.
         */
        _pendingRemovals = _libraryModel.getFolios().clone();
        // A multimap, because several descriptors can share one product ID.
        _pendingFolioUpdates = HashMultimap.create();

        // The distribution server is not queried when the content viewer is not authenticated.
        DistributionService.GetFoliosResponse response = null;
        DistributionException distributionException = null;
        // For the content viewer without authentication, response stays null, so only the fallback
        // path for the local folio list runs.
        if(!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated())
        {
            response =
                _distributionService.getFolios(
                    _libraryModel.getServerLastModifiedDate(),
                    _settingsService.getSupportedRenditionsAsServerString());
            try
            {
                // Validate the response of our distribution query
                checkResponse(response);
            }
            catch(DistributionException e)
            {
                // Keep the exception so that it is rethrown once the update has finished
                distributionException = e;
                // The update goes on after a bad response, so prices, receipts and entitlements
                // are still refreshed from the local folios.
                handleException(e, response);
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        boolean libraryModelDirty = false;
        // Checking twice keeps this branch consistent with checkResponse: a 2xx response without
        // descriptors takes the fallback path instead of wiping the library.
        if(response != null && response.descriptors != null && (HttpUtils.isHttpSuccessful(response.responseCode)))
        {
            libraryModelDirty = processLatestFolioList(response);
        }
        else
        {
            // Special case to handle "304 not modified" and remove any unavailable folios
            if(response != null && response.responseCode == 304)
            {
                // This is the first assignment, so libraryModelDirty is always false here and the
                // call always runs.
                libraryModelDirty = libraryModelDirty || removeUnavailableFolios();
            }

            // No new list of folios, so queue every folio with a product ID to be updated with the latest details
            for(Folio folio : _libraryModel.getFolios().values())
            {
                // Folios without a product ID have nothing to look up in the store, so they are
                // never queued.
                if (!Strings.isNullOrEmpty(folio.getProductId()))
                {
                    FolioDescriptor fd = new FolioDescriptor();
                    // Updating with a descriptor that has only an ID lets the store and
                    // entitlement steps fill in the rest.
                    fd.id = folio.getId();     // we only need to populate the ID

                    _pendingFolioUpdates.put(folio.getProductId(), fd);
                }
                
                checkForInterruption();
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        if(!_settingsService.isAdobeContentViewer())
        {
            // Apply receipts and remove any subscriptions the store no longer reports
            libraryModelDirty = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || libraryModelDirty;
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();
    
            if(_pendingFolioUpdates.size() > 0)
            {
                updatePendingFolioDescriptorsWithEntitlements();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
    
                //  Populate price and description for pending folio descriptors from the purchasing store.
                List<Product> products = getProducts();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
    
                // A null list means no purchasing service or an interrupted lookup. Prices then
                // stay as they are, rather than being cleared as they are for products the store
                // simply did not return.
                if (products != null)
                {
                    for (Product product: products)
                    {
                        String productId = product.id;
    
                        // One product ID can map to several folios, so every descriptor under that
                        // key gets the same price and description.
                        for(FolioDescriptor pendingFd: _pendingFolioUpdates.get(productId))
                        {
                            updatePrice(pendingFd, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(pendingFd, product.description);
    
                            // Apply the descriptor changes to the folio here since the changelist is emptied out afterwards.
                            applyDescriptorForFolio(pendingFd);
                        }
                        // Removing each matched product ID leaves only the descriptors the store
                        // did not return, which the next loop then handles.
                        _pendingFolioUpdates.removeAll(productId);
                    }
    
                    /*
                     * Any pending folio descriptors the store returned no product for get a cleared price.
                     */
                    for(FolioDescriptor pendingFd : _pendingFolioUpdates.values())
                    {
                        updatePrice(pendingFd,  null, null, null);
                        
                        // Apply the descriptor changes to the folio here since the changelist is emptied out afterwards.
                        applyDescriptorForFolio(pendingFd);
                    }
                    
                    // Empty the changelist so that no changes are re-applied below.
                    _pendingFolioUpdates.clear();
                }
                // Set even when no product list came back, so a failed store lookup still persists
                // the entitlement changes made above.
                libraryModelDirty = true;
            }
        }

        if(_pendingFolioUpdates.size() > 0)
        {
            // Apply the remaining descriptors, dropping those that were applied
            Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
            while(iterator.hasNext())
            {
                // A descriptor whose folio is no longer in the library returns false and stays in
                // the map; it is dropped when the map is set to null below.
                if(applyDescriptorForFolio(iterator.next()))
                {
                    iterator.remove();
                }
            }
            libraryModelDirty = true;
        }

        // Store any model changes if they have occurred
        if(libraryModelDirty)
        {
            _libraryModel.persist();
        }
        
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // Rethrow any response exception
        if(distributionException != null)
        {
            throw distributionException;
        }
    }

    /**
     * Used after a 304 reply, when no folio list arrives. It removes folios that are not viewable
     * and whose server version is -1, and returns true if any were removed.
     */
    private boolean removeUnavailableFolios() throws SQLException
    {
        List<Folio> unavailableFolioList = new ArrayList<Folio>();
        for(Folio pendingRemoval : _pendingRemovals.values())
        {
            // Viewable folios are kept even when unavailable, which matches the mark-for-deletion
            // rule used for a full list.
            if(!pendingRemoval.isViewable() && (pendingRemoval.getCurrentServerVersion() == -1))
            {
                unavailableFolioList.add(pendingRemoval);
            }
        }

        if(unavailableFolioList.size() > 0)
        {
            // The folios are removed from the model before being unpersisted, which is the same
            // order processLatestFolioList uses.
            _libraryModel.removeFolios(_key, unavailableFolioList);
            for(Folio folio : unavailableFolioList)
            {
                folio.unpersist();
            }
            return true;
        }

        return false;
    }

    /**
     * Process the latest folio list from the distribution server
     * 
     * @param response the distribution response holding the new list of folio descriptors
     * @return boolean if library model is dirty or not
     */
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException
    {
        boolean modelDirty = false;
        List<Folio> newFolios = new ArrayList<Folio>();
        List<Folio> folioRemovals = new ArrayList<Folio>();
        // Only descriptors with a supported rendition count. Folios whose descriptors are filtered
        // out stay in _pendingRemovals and are removed below.
        for(FolioDescriptor fd : _renditionUtils.filterFolioByRenditions(response.descriptors))
        {
            Folio folio = _pendingRemovals.get(fd.id);
            if(folio != null)
            {
                // Known folios are taken out of _pendingRemovals here, so by the next loop that
                // map holds only folios missing from the server list.
                modelDirty = processUpdatedFolioDetails(fd, folio) || modelDirty;
            }
            else
            {
                newFolios.add(_folioFactory.createFolio(fd));
                if (!Strings.isNullOrEmpty(fd.productId))
                {
                    // The same descriptor object is later changed in place by the store and
                    // entitlement steps, then applied to the new folio.
                    _pendingFolioUpdates.put(fd.productId, fd);      // keep record of pending folio
                }
            }
        }

        for(Folio folioRemoval : _pendingRemovals.values())
        {
            if(folioRemoval.isViewable())
            {
                /* Do not remove (and thus, do not un-persist) folios that are currently
                 * {@link FolioState#VIEWABLE ready to open}.
                 * Mark them for deletion instead and move on without "removing" them.
                 */
                folioRemoval.markForDeletion(_key);
                continue;
            }
            
            folioRemovals.add(folioRemoval);
        }
        if (newFolios.size() > 0)
        {
            _libraryModel.addFolios(_key, newFolios);
            modelDirty = true;
        }
        if (folioRemovals.size() > 0)
        {
            _libraryModel.removeFolios(_key, folioRemovals);
            for(Folio folio : folioRemovals)
            {
                folio.unpersist();
            }
            modelDirty = true;
        }
        
        // Update the server last modified date with the value from the response
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);

        return modelDirty;
    }
    
    /**
     * Called for each folio that is both on the server and in the library. It returns true only
     * when the descriptor was applied right away, not when it was queued.
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor latest, Folio existing)
    {
        boolean modelDirty = false;

        // The folio has transitioned from paid to free, so wipe its price information.
        if (!existing.isFree() && latest.isFree) {
            // Empty strings, not null, because updatePrice and the store steps treat both as
            // cleared.
            latest.price = "";
            latest.priceAmountMicros =  "";
            latest.priceCurrencyCode = "";
        }
            
        // Remove folios from the list of pending removals due to local copy in map
        _pendingRemovals.remove(latest.id);
        
        // The descriptor is queued only when both the old and new folio have a product ID.
        // Otherwise the store is never asked and the change is applied here.
        if (!Strings.isNullOrEmpty(existing.getProductId()) && !Strings.isNullOrEmpty(latest.productId))
        {
            // If we have a productID, we queue up the descriptor to potentially update price & description
            _pendingFolioUpdates.put(latest.productId, latest);
        }
        else
        {
            modelDirty = existing.updateWith(_key, latest) || modelDirty;
        }
        
        return modelDirty;
    }
    
    private List<Product> getProducts()
    {
        List<Product> products = null;
        
        try
        {
            // With no purchasing service, this returns null and the caller leaves prices alone.
            if (_purchasingServiceFactory.getPurchasingService() != null)
            {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        
        return products;
    }

    private void updatePendingFolioDescriptorsWithEntitlements()
    {
        // A copy lets matched descriptors be removed while _pendingFolioUpdates stays whole for
        // the price step.
        Multimap<String, FolioDescriptor> tempPendingMap = HashMultimap.create(_pendingFolioUpdates);
        List<Entitlement> entitlements = null;
        try
        {
            entitlements = _entitlementService.getEntitlements();
        }
        catch (EntitlementException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }

        // If the entitlement service failed, the list is null and no entitlement is changed or
        // cleared.
        if (entitlements != null)
        {
            for (Entitlement entitlement: entitlements)
            {
                Collection<FolioDescriptor> fdList = _pendingFolioUpdates.get(entitlement.productId);
                for(FolioDescriptor fd: fdList)
                {
                    fd.entitlementType = Strings.nullToEmpty(entitlement.type);
                    fd.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    fd.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                    tempPendingMap.remove(entitlement.productId, fd);
                }

                // An entitlement without a matching pending descriptor is only logged.
                if (fdList.isEmpty())
                {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                             "productID: [%s] is entitled, but unavailable in our non-free list.",
                             entitlement.productId);
                }
            }

            /*
             * The previous operation has merely removed the entitlements with the matching entitlement.productId,
             * the remainder of the descriptors at this point may be folios the user used to have an entitlement for,
             * but this is no longer the case. These pending folios can safely have their entitlementType cleared.
             *
             * Special case UNSYNCED:
             * We want to keep folios in the UNSYNCED state and not clobber them on their descriptor.
             */
            for(FolioDescriptor pendingFd : tempPendingMap.values())
            {
                // This assumes every pending descriptor's ID is still in the library. A missing
                // folio would throw a NullPointerException here.
                Folio libFolio = _libraryModel.getFolios().get(pendingFd.id);
                if(!"UNSYNCED".equals(libFolio.getEntitlementType()))
                {
                    pendingFd.entitlementType = "";   // no more entitlement
                }
            }
        }
    }
    
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
    {
        // Copy existing library subscriptions
        Map<Subscription.SubscriptionHashKey, Subscription> librarySubscriptionsCopy = _libraryModel.getSubscriptions().clone();

        List<Receipt> receipts = null;
        try
        {
            if (_purchasingServiceFactory.getPurchasingService() != null)
            {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }

        boolean modelDirty = false;
        if (receipts != null)
        {
            for(Receipt receipt : receipts)
            {
                if (receipt.type == Product.Type.SINGLE)
                {
                    // Only the first descriptor for a product ID gets the receipt. Other folios
                    // sharing that ID are not updated here.
                    FolioDescriptor fd = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);     // get the descriptor matching this product ID
                    
                    if (fd != null)
                    {
                        Folio libFolio = _libraryModel.getFolios().get(fd.id);
                        
                        String entitlementType = libFolio.getEntitlementType();
                        
                        // Receipts are registered only for folios without an entitlement or with
                        // an earlier failed sync, so folios already entitled are not registered
                        // again.
                        if(Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED"))
                        {
                            try
                            {
                                _entitlementService.registerReceipt(fd.id, receipt);
                                fd.entitlementType = "receipt";
                            }
                            catch(Exception e)
                            {
                                // These codes mean the receipt was rejected for good. Any other
                                // failure is treated as a temporary one and retried on a later
                                // update.
                                if(e instanceof ViewerException && (
                                        ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                        ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                        ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
                                {
                                    // The receipt was rejected, so the folio is not marked entitled.
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,e, "Receipt validation for %s failed. Folio not marked entitled.", fd.productId);
                                }
                                else
                                {
                                    /*
                                     * The receipt could not be validated, so the folio is marked as unsynced.
                                     * UNSYNCED folios have their receipt registered again on a later update.
                                     */
                                    fd.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,e, "Receipt validation for %s failed. Folio marked as unsynced.", fd.productId);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A receipt without a matching pending descriptor is only logged.
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,"productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
                    }
                }
                else if(receipt.type == Product.Type.SUBSCRIPTION)
                {
                    Subscription subscription = _folioFactory.createSubscription(receipt);
                    if(!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
                    {
                        // Subscription doesn't exist yet
                        try
                        {
                            // Validate Subscription receipt with Entitlement Server
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            
                            // Add subscription to library
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            modelDirty = true;
                        }
                        catch(Exception e)
                        {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                        }
                    }
                    else
                    {
                        // Existing subscription found, so update model
                        modelDirty = (_libraryModel.getSubscriptions().get(subscription.getHashKey())
                           .updateWith(_key, receipt) || modelDirty);
                    }
                    
                    // Remove newly discovered subscription from copy of existing subscriptions      
                    librarySubscriptionsCopy.remove(subscription.getHashKey());
                }
            }
        }
        
        /*
         * Any remaining items in the librarySubscriptionsCopy map are subscriptions
         * that have since been removed from the library and need to be unpersisted.
         */
        if(librarySubscriptionsCopy.size() > 0)
        {
            List<Subscription> subscriptionsForDeletion = new ArrayList<Subscription>(librarySubscriptionsCopy.values());
            _libraryModel.removeSubscriptions(_key, subscriptionsForDeletion);
            
            for(Subscription subscription : subscriptionsForDeletion)
            {
                subscription.unpersist();
            }
        }


        return modelDirty;
    }
    
    /**
     * Apply updated folio descriptor from descriptor list to the folio represented by the descriptor.
     * Two senarios where this can happen:
     * >> folio descriptor list version has changed
     * >> price and description have both been populated from the update library call.
     * 
     * @param descriptor
     * @return boolean representing success of applying changes
     */
    private boolean applyDescriptorForFolio(FolioDescriptor descriptor)
    {
        // Find the folio corresponding to the given descriptor
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        
        if(folio!= null)
        {
            // The return value of updateWith is ignored; true only means the folio was found.
            folio.updateWith(_key, descriptor);
            return true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
                descriptor.id);
            return false;
        }
    }

    /**
     * Helper method to evaluate the distribution response
     *
     * @param response The response to evaluate
     * @throws DistributionException
     */
    private void checkResponse(DistributionService.GetFoliosResponse response)
        throws DistributionException
    {
        /*
         * An expired ticket, a missing response or descriptor list, and any unsuccessful
         * response code other than "304 not modified" are reported as errors.
         */
        if(response != null && response.ticketIsExpired)
        {
            throw new DistributionException(
                ViewerExceptionCode.INVALID_TICKET,
                "UpdateLibrary failed due to expired ticket",
                null,
                null,
                0);
        }
        // Non-2xx responses may have no descriptors. Only a 2xx response without a list counts as
        // the null-response error.
        if(    response == null
            || (HttpUtils.isHttpSuccessful(response.responseCode) && (response.descriptors == null)) /* 2xx but no descriptor list */)
        {
            throw new DistributionException(
                ViewerExceptionCode.UNKNOWN_ERROR,    // All null responses are lumped into this error.
                "UpdateLibrary Failed due to null response",
                null,
                null,
                0);
        }
        // A 304 reply passes, so doWork can still remove unavailable folios.
        if(!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304)
        {
            throw new DistributionException(
                ViewerExceptionCode.BAD_RESPONSE,
                "UpdateLibrary Failed due to Bad Distribution Response",
                null,
                null,
                response.responseCode);
        }
    }

    /**
     * Helper method to evaluate the distribution exception
     *
     * @param e The exception to evaluate
     * @param response The response to use for logging any other info
     */
    private void handleException(DistributionException e, DistributionService.GetFoliosResponse response)
    {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Unable to check response code after attempting to get folios from " +
                        "distribution server. Response: %s",
                response);

        // The error message is only shown for an empty library or an invalid ticket
        if(_libraryModel.getFolios().isEmpty()
                || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            final Activity currentActivity = MainApplication.getCurrentActivity();

            if(currentActivity != null && currentActivity instanceof LibraryActivity &&
                    !((LibraryActivity)currentActivity)
                            .shouldDisableNativeAlert())
            {
                // Dialogs must be built on the UI thread, while doWork runs on the operation
                // thread.
                currentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String message = e.getUserFacingErrorMessage();

                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.ok, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY,
                        "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }
    
    /**
     * A null or empty value clears each field to an empty string, so a descriptor never keeps a
     * stale price.
     */
    private void updatePrice(FolioDescriptor fd,
                             String price,
                             String priceAmountMicros,
                             String priceCurrencyCode)
    {
        if(!Strings.isNullOrEmpty(price))
        {
            fd.price = price;
        }
        else
        {
            // if no price passed in, we clear out the price
            fd.price = "";
        }
        
        if(!Strings.isNullOrEmpty(priceAmountMicros))
        {
            fd.priceAmountMicros = priceAmountMicros;
        }
        else
        {
            // if no price passed in, we clear out the price
            fd.priceAmountMicros = "";
        }
        
        if(!Strings.isNullOrEmpty(priceCurrencyCode))
        {
            fd.priceCurrencyCode = priceCurrencyCode;
        }
        else
        {
            // if no price passed in, we clear out the price
            fd.priceCurrencyCode = "";
        }
    }
    
    private void updateStoreDescription(FolioDescriptor fd, String storeDescription)
    {
        if(!Strings.isNullOrEmpty(storeDescription))
        {
            fd.storeDescription = storeDescription;
        }
        else
        {
            // if no description passed in, we clear out the description
            fd.storeDescription = "";
        }
    }
}
