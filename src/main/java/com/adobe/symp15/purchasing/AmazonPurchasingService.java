/*
 * Stand-in: the Amazon app store can't be reached here. Its manager has no session, so the store
 * holds no receipts and no product details, and a purchase never goes through (it answers
 * BILLING_UNAVAILABLE without a receipt).
 */
package com.adobe.symp15.purchasing;

import android.content.Intent;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

public class AmazonPurchasingService implements PurchasingService
{
	/**
	 * The manager is neither kept nor read.
	 */
	public AmazonPurchasingService(AmazonPurchasingManager purchasingManager)
	{
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		// A new empty list on every call, so callers may modify it. No receipts are ever returned.
		return new ArrayList<Receipt>();
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{
		// The requested ids are ignored and no product details are returned.
		return new ArrayList<Product>();
	}

	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload)
	{
		DpsLog.w(DpsLogCategory.PURCHASING, "No app store session: %s not purchased", productId);
		PurchaseResponse purchaseResponse = new PurchaseResponse();
		// Only the response is set; every other field keeps its default, so no receipt comes back.
		purchaseResponse.response = Response.BILLING_UNAVAILABLE;
		return purchaseResponse;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The Amazon store answers through its own client, not through activity results.
	}
}
