package com.adobe.symp15.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * An app store's in-app purchasing, as the library operations use it. Chosen by
 * {@link PurchasingServiceFactory} from the "Marketplace" setting.
 */
public interface PurchasingService
{
	/**
	 * The receipts the store holds for this user; blocks until the store answers.
	 */
	List<Receipt> getReceipts() throws InterruptedException;

	/**
	 * Store details (price, description) of the given product ids; blocks until the store answers.
	 */
	List<Product> getProducts(List<String> productIds) throws InterruptedException;

	/**
	 * Asks the store to buy productId; blocks until the store answers, so it is called off the UI
	 * thread.
	 */
	PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload);

	/**
	 * Results of activities the store started from a {@link PurchasingActivity}.
	 */
	void handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * The store's answer to a purchase; receipt is set when the store hands one back.
	 */
	public static class PurchaseResponse
	{
		/**
		 * The outcome. ITEM_ALREADY_OWNED and BILLING_UNAVAILABLE are kept apart from ERROR so
		 * callers can treat them differently.
		 */
		public Response response;
		/**
		 * Null unless the store handed a receipt back with its answer.
		 */
		public Receipt receipt;
	}

	/**
	 * Outcomes of a purchase request as the store reports them.
	 */
	public enum Response
	{
		OK,
		ITEM_ALREADY_OWNED,
		ITEM_UNAVAILABLE,
		BILLING_UNAVAILABLE,
		ERROR
	}
}
