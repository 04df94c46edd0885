/*
 * Stand-in: the Amazon app store's purchasing client can't be reached here, so this manager opens
 * no session and holds no user; AmazonPurchasingService answers unpaid.
 */
package com.adobe.symp15.purchasing;

public class AmazonPurchasingManager
{
	/**
	 * Holds no state; AmazonPurchasingService keeps no reference to it.
	 */
	public AmazonPurchasingManager()
	{
	}
}
