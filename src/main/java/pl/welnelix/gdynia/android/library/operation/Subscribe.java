/*
 * Applies the result of a subscription purchase to the library. A successful response with a
 * receipt becomes a Subscription built by the injected factory. A new subscription is registered
 * with the entitlement service, added to the library model and persisted, while one the model
 * already knows is updated from the receipt instead. Already-owned, unavailable and error
 * responses are only logged, and an unrecognised response fails the operation. The injected fields
 * are filled in by the members injector, and postConstruct makes the library model the operation's
 * owner.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.util.Arrays;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.exceptions.PurchasingException;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.Subscription;
import pl.welnelix.gdynia.android.purchasing.PurchasingService;
import pl.welnelix.gdynia.android.purchasing.Receipt;

public class Subscribe extends Operation<Void> {
    @Inject
    EntitlementService _entitlementService;
    @Inject
    FolioFactory _folioFactory;
    private LibraryModel _libraryModel;
    private PurchasingService.PurchaseResponse _response;
    private String _productId;

    /**
     * Keeps the model, product id and response for doWork and passes true to the Operation
     * constructor; a null response is accepted here and rejected only when doWork runs.
     */
    protected Subscribe(LibraryModel model, String productId, PurchasingService.PurchaseResponse response) {
        super(true);
        _libraryModel = model;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The owner is set only after the base postConstruct has run.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // A missing response fails the operation with a PurchasingException instead of being
        // matched against any response code.
        if (_response == null) {
            throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
        }
        if (_response.response == PurchasingService.Response.OK) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
            if (_response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }
            Subscription subscription = _folioFactory.createSubscription(_response.receipt);
            // Subscriptions in the model are keyed by hash key. Only a subscription not yet
            // present has its receipt registered, and registration runs before adding and
            // persisting, so a rejected receipt throws and leaves the model unchanged.
            if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                registerSubscriptionReceipt(_response.receipt);
                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                subscription.persist();
            } else if (((Subscription) _libraryModel.getSubscriptions().get(subscription.getHashKey())).updateWith(_key, _response.receipt)) {
                subscription.persist();
            }
        } else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            // The already-owned, unavailable and error branches only log and return normally, so
            // the operation completes without failure for these responses.
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
        } else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
        } else if (_response.response == PurchasingService.Response.ERROR) {
            /* this is when a user cancels or it fails in some other way */
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
        } else {
            // Any response code not matched above is logged and fails the operation.
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            throw new PurchasingException("Reponse: " + _response);
        }
    }

    /**
     * Maps registration failures to PurchasingException and logs each case first. INVALID_PURCHASE
     * and PUBLICATION_CONFIGURATION each get a distinct alert message id with a null message,
     * which becomes the generic text. NOT_FOUND gets its own message, and every other exception
     * gets a generic validation-failed message.
     */
    private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
        try {
            _entitlementService.registerSubscriptionReceipt(receipt);
        } catch (Exception e) {
            if ((e instanceof ViewerException) && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                throw new PurchasingException(null, 2131296341);
            } else if ((e instanceof ViewerException) && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                throw new PurchasingException(null, 2131296344);
            } else if ((e instanceof ViewerException) && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                throw new PurchasingException("Account ID not found");
            }
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
            throw new PurchasingException("Subscription receipt validation failed.");
        }
    }
}
