/*
 * Holds one purchase from any of the three marketplaces in a single immutable shape. Each
 * constructor fills the fields for its own marketplace, sets every other marketplace's fields to
 * null or false, and records which marketplace built it. toString then turns the instance back
 * into that marketplace's own wire form. For GOOGLE that is the untouched JSON plus its signature,
 * for AMAZON the token plus the user id, and for SAMSUNG the Bundle fields as Base64-encoded JSON.
 */
package pl.welnelix.gdynia.android.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.model.Marketplace;

public class Receipt {

	/**
	 * Purchase state of a Google receipt.
	 */
	public enum State {
		PURCHASED(0),
		CANCELLED(1),
		REFUNDED(2);

		private State(int state) {
			_state = state;
		}
		public int toInt() {
			return _state;
		}
		/**
		 * Scans the constants linearly. Any code other than 0, 1 or 2 throws
		 * IllegalArgumentException, so an unknown purchase state aborts the Google constructor
		 * instead of being stored.
		 */
		public static State fromInt(int state) {
			for (State s: State.values()) {
				if (s.toInt() == state) {
					return s;
				}
			}
			throw new IllegalArgumentException("Unknown purchase state");
		}

		private final int _state;
	}

	/*
	 * Common fields
	 */
	public final Marketplace marketplace;
	/**
	 * SUBSCRIPTION comes only from an Amazon subscription item or a Samsung orderType of 4. Google
	 * receipts are always SINGLE.
	 */
	public final Product.Type type;



	public final String productId;
	public final String purchaseToken;
	public final String userId;

	/*
	 * Amazon receipt
	 */
	public final Date subscriptionStartDate;
	/**
	 * Both subscription dates are set only by the Amazon constructor, and only for subscription
	 * items; in every other case they are null.
	 */
	public final Date subscriptionEndDate;

	/**
	 * Google receipt
	 */
	public final String googleOrderId;
	public final String googlePackageName;
	/**
	 * purchaseTime is read as milliseconds since the epoch. A missing field gives optLong's 0, so
	 * the date becomes the epoch itself rather than null.
	 */
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;
	public final String googleOriginalJson; // original not modified JSON response
	public final String googleSignature; // base64 encoded signature

	/*
	 * Samsung
	 */

	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final String samsungProductId;
	public final boolean samsungIsTest;

	/**
	 * Decode JSON for Google Receipt
	 * @param json body of the purchase
	 * @param sign base64 encoded signature
	 */
	public Receipt(String json, String sign) throws JSONException {
		marketplace = Marketplace.GOOGLE;
		googleOriginalJson = json;
		googleSignature = sign;
		// Malformed JSON throws JSONException here, so no Receipt is built. The opt getters below
		// return "" or 0 for absent keys instead of throwing.
		JSONObject receipt = new JSONObject(googleOriginalJson);

		productId = receipt.optString("productId");
		purchaseToken = receipt.optString("purchaseToken");
		googleOrderId = receipt.optString("orderId");
		googlePackageName = receipt.optString("packageName");
		googlePurchaseTime = new Date(receipt.optLong("purchaseTime"));
		// A missing purchaseState reads as 0 and maps to PURCHASED. A value such as 3 throws
		// IllegalArgumentException, which is not a JSONException, so callers that catch only
		// JSONException will not see it.
		googlePurchaseState = State.fromInt(receipt.optInt("purchaseState"));
		googlePayload = receipt.optString("developerPayload");

		/* Fields not available in Google Receipt */
		userId = null;
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}



	/**
	 * Build receipt from an Amazon receipt
	 * @param amazonReceipt Amazon receipt data
	 * @param userId returned UserId
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt amazonReceipt, String userId) throws IllegalArgumentException {
		if (amazonReceipt == null) {
			throw new IllegalArgumentException("receipt should not be null");
		}
		marketplace = Marketplace.AMAZON;

		this.userId = userId;

		purchaseToken = amazonReceipt.getPurchaseToken();
		productId = amazonReceipt.getSku();

		// Subscription items copy their period's start and end dates. Every other item type is
		// treated as a single purchase with no dates.
		if (amazonReceipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = amazonReceipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = amazonReceipt.getSubscriptionPeriod().getEndDate();
		} else {
			type = Product.Type.SINGLE;
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}

		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	/**
	 * Build receipt from Samsung purchase data
	 * @param data purchase data bundle
	 */
	public Receipt(Bundle data) {
		if (data == null) {
			throw new IllegalArgumentException("receipt should not be null");
		}
		marketplace = Marketplace.SAMSUNG;
		// Bundle getters return null for absent string keys, false for getBoolean and 0 for
		// getInt. A Bundle without orderType therefore becomes SINGLE.
		productId = data.getString("adobeProductId");
		purchaseToken = data.getString("purchaseId");
		userId = data.getString("userId");
		samsungDeviceId = data.getString("deviceId");
		samsungIsTest = data.getBoolean("isTest");
		samsungPublisherId = data.getString("publisherId");
		samsungProductId = data.getString("samsungProductId");
		// Only 4 marks a subscription. Because toString writes back 4 or 1, an original code such
		// as 2 is emitted as 1.
		if (data.getInt("orderType") == 4) {
			type = Product.Type.SUBSCRIPTION;
		} else {
			type = Product.Type.SINGLE;
		}

		subscriptionStartDate = null;
		subscriptionEndDate = null;
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;

	}

	/**
	 * Convert receipt to its marketplace specific String form
	 *
	 */
	public String toString() {
		JSONObject marketplaceReceiptJSON = new JSONObject();
		try {
			// The original JSON is stored unparsed next to its signature, so the signature can be
			// checked against exactly the text it signed.
			if (this.marketplace == Marketplace.GOOGLE ) {
				marketplaceReceiptJSON.put("signedData", googleOriginalJson);
				marketplaceReceiptJSON.put("signature", googleSignature);
				return marketplaceReceiptJSON.toString();
			} else if (this.marketplace == Marketplace.AMAZON) {
				// org.json drops a key whose value is null, so a null userId is omitted from the
				// output rather than written as null.
				marketplaceReceiptJSON.put("purchaseToken", purchaseToken);
				marketplaceReceiptJSON.put("userId", userId);
				return marketplaceReceiptJSON.toString();
			} else if (marketplace == Marketplace.SAMSUNG) {
				/* Samsung data is sent as JSON, but encoded base64 */
				marketplaceReceiptJSON.put("adobeProductId", productId);
				marketplaceReceiptJSON.put("purchaseId", purchaseToken);
				marketplaceReceiptJSON.put("userId", userId);
				marketplaceReceiptJSON.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
				marketplaceReceiptJSON.put("deviceId", samsungDeviceId);
				marketplaceReceiptJSON.put("publisherId", samsungPublisherId);
				marketplaceReceiptJSON.put("samsungProductId", samsungProductId);
				marketplaceReceiptJSON.put("isTest", samsungIsTest);

				// The JSON text is turned into UTF-8 bytes and then Base64-encoded with Android's
				// default flags.
				return new String(Base64.encodeToString(marketplaceReceiptJSON.toString().getBytes("UTF-8"), Base64.DEFAULT));
			} else {
				return "";
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		} catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
		}

		// Reached only after one of the catches above has logged the failure under ENTITLEMENT.
		// Callers get an empty string, the same result as an unrecognised marketplace, and never
		// an exception.
		return "";
	}
}
