/*
 * Stand-in for the Amazon in-app purchasing SDK's receipt (the SDK can't be had here), with only
 * the members the app reads. Nothing in this build receives one: the store stand-in gives none.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String _sku;
	private final String _purchaseToken;
	private final Item.ItemType _itemType;
	private final SubscriptionPeriod _subscriptionPeriod;

	public Receipt(String sku, String purchaseToken, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod)
	{
		_sku = sku;
		_purchaseToken = purchaseToken;
		_itemType = itemType;
		_subscriptionPeriod = subscriptionPeriod;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getPurchaseToken()
	{
		return _purchaseToken;
	}

	public Item.ItemType getItemType()
	{
		return _itemType;
	}

	public SubscriptionPeriod getSubscriptionPeriod()
	{
		return _subscriptionPeriod;
	}
}
