package com.adobe.symp15.purchasing;

/**
 * A product as the store describes it; price is the store's formatted price.
 */
public class Product
{
	public String id;
	public String price;
	public String priceAmountMicros;
	public String priceCurrencyCode;
	public String description;

	/**
	 * A nested type only; a Product holds no Type field of its own.
	 */
	public enum Type
	{
		SINGLE,
		SUBSCRIPTION
	}
}
