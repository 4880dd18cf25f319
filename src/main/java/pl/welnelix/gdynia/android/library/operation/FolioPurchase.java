/*
 * Buys one folio through the purchasing service and records the result as an entitlement. doWork
 * tracks the start and requests the purchase, accepting OK or ITEM_ALREADY_OWNED and looking up a
 * stored receipt for the latter. It then registers the receipt with the entitlement service and
 * persists the folio as entitled. Failures surface as PurchasingException, some after a user
 * alert, and alert only shows over a LibraryActivity.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.analytics.PurchaseType;
import pl.welnelix.gdynia.android.analytics.TrackEventType;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.library.operation.exceptions.PurchasingException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.purchasing.PurchasingActivity;
import pl.welnelix.gdynia.android.purchasing.PurchasingService;
import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;
import pl.welnelix.gdynia.android.purchasing.Receipt;

/*
 * Requires injection
 */
public class FolioPurchase extends Operation<Void> {
	
	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	TrackerService _trackerService;
	
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	
	@Inject
	PersistenceManager _persistenceManager;
	
	private Folio _folio;
	private PurchasingActivity _activity;
	
	/**
	 * The folio becomes the owner in postConstruct, not here.
	 */
	protected FolioPurchase(Folio folio, PurchasingActivity activity) {
		super(true);
		_folio = folio;
		_activity = activity;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		String productId = _folio.getProductId();
		
		// The start event is tracked before the service is checked, so it is recorded even when
		// the purchase cannot begin.
		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
		
		if (_purchasingServiceFactory.getPurchasingService() == null) {
			throw new PurchasingException(null);
		}
		PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
		if (response == null) {
			throw new PurchasingException(null);
		}
		// Any result other than OK or ITEM_ALREADY_OWNED fails; only BILLING_UNAVAILABLE also
		// alerts the user.
		if (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED && response.response != PurchasingService.Response.OK) {
			if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
				alert(MainApplication.getResourceString(R.string.purchase_result_alert_billing_unavailable));
			}
			throw new PurchasingException("Response: " + response.response);
		}
		
		// Only a fresh purchase is tracked as complete, and its receipt comes from the response
		// itself.
		if (response.response == PurchasingService.Response.OK) {
			_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
		} else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
			DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
			List<Receipt> receipts = null;
			try {
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			} catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
			}
			if (receipts != null) {
				for (Receipt receipt : receipts) {
					// The first receipt whose productId matches is attached to the response.
					if (productId.equals(receipt.productId)) {
						response.receipt = receipt;
						DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
						break;
					}
				}
			}
			if (response.receipt == null) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
				alert(MainApplication.getResourceString(R.string.purchase_result_alert_no_receipt));
				throw new PurchasingException("Response: " + response.response);
			}
		}
		
		try {
			_entitlementService.registerReceipt(_folio.getId(), response.receipt);
			setEntitled("receipt");
		} catch (Exception e) {
			if (e instanceof ViewerException) {
				ViewerException ex = (ViewerException) e;
				// Each listed code throws, so no case falls into the next; codes not listed leave
				// the switch and reach the fallback below.
				switch (ex.getErrorCode()) {
					case INVALID_PURCHASE:
					case PUBLICATION_CONFIGURATION:
						DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ex.getErrorCode());
						alert(ex.getUserFacingErrorMessage());
						throw new PurchasingException(null);
					case NOT_FOUND:
						DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ex.getErrorCode());
						alert(MainApplication.getResourceString(R.string.purchase_result_alert_receipt_invalid));
						throw new PurchasingException(null);
				}
			}
			// Any other failure, including exceptions that are not ViewerException, still marks
			// the folio entitled, with type UNSYNCED.
			setEntitled("UNSYNCED");
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
		}
	}
	
	/**
	 * Merges a descriptor holding only the id and entitlement type into the folio; a persistence
	 * failure is only logged and leaves the in-memory update in place.
	 */
	private void setEntitled(String entitlementType) {
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		descriptor.entitlementType = entitlementType;
		_folio.updateWith(_key, descriptor);
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
	
	private void alert(final String message) {
		final Activity currentActivity = MainApplication.getCurrentActivity();
		boolean shouldAlert = true;
		// A null message, a current activity that is not a LibraryActivity, or one that disables
		// native alerts each suppress the dialog.
		if (message == null) {
			shouldAlert = false;
		} else if (!(currentActivity instanceof LibraryActivity)) {
			shouldAlert = false;
		} else if (((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
			shouldAlert = false;
		}
		if (shouldAlert) {
			// The dialog is built on _activity and posted to its UI thread, not on the current
			// activity checked above.
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(_activity)
							.setMessage(message)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			});
		}
	}
}
