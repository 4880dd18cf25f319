package com.amazon.inapp.purchasing;

/**
 * STAND-IN for the Amazon in-app purchasing SDK's purchase receipt (the SDK is not served by a
 * public package registry). Holds the members that purchasing/Receipt reads; receipts are made
 * only by a test's own {@link PurchasingManager.Store}, since the default store sells nothing.
 */
public class Receipt
{
	private final String _sku;
	private final Item.ItemType _itemType;
	private final SubscriptionPeriod _subscriptionPeriod;
	private final String _purchaseToken;

	public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod, String purchaseToken)
	{
		_sku = sku;
		_itemType = itemType;
		_subscriptionPeriod = subscriptionPeriod;
		_purchaseToken = purchaseToken;
	}

	public String getSku()
	{
		return _sku;
	}

	public Item.ItemType getItemType()
	{
		return _itemType;
	}

	/**
	 * Null unless the item is a subscription.
	 */
	public SubscriptionPeriod getSubscriptionPeriod()
	{
		return _subscriptionPeriod;
	}

	public String getPurchaseToken()
	{
		return _purchaseToken;
	}
}
