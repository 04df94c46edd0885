package com.adobe.symp15.analytics;

import com.adobe.symp15.library.model.Marketplace;
import com.google.common.base.Strings;

/**
 * {@link AnalyticsMarketPlace} contains the list of store identifiers used for analytics.
 * If no known store matches, NONE or OTHER_STORE is used.
 *
 */
public enum AnalyticsMarketPlace
{
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	/**
	 * Its empty string lets callers treat "no marketplace" as blank output.
	 */
	NONE("");

	String _marketPlace;

	private AnalyticsMarketPlace(String marketPlaceString)
	{
		_marketPlace = marketPlaceString;
	}

	@Override
	public String toString()
	{
		return _marketPlace;
	}

	/**
	 * Returns the AnalyticsMarketPlace given the market data returned as a String by the
	 * installer. Installer name is either the complete packageName or the partial string correponding
	 * to the initiating market.
	 *
	 * The format of the installer name passed here is <packagePrefix>.<...>.<...> where <packagePrefix>
	 * should be one of: com.android.vending, com.amazon.venezia, com.sec.android.app.samsungapps.
	 *
	 * @param installName
	 * @return The AnalyticsMarketPlace based on the installer name.
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String installName)
	{
		// Null or empty installer names give NONE, and any unrecognised name gives OTHER_STORE.
		AnalyticsMarketPlace marketPlace = NONE;

		if (!Strings.isNullOrEmpty(installName))
		{
			// Prefix matching also accepts longer names that start with the package.
			if ((installName.startsWith("com.android.vending")))
			{
				marketPlace = ANDROID_STORE;
			}
			else if ((installName.startsWith("com.amazon.venezia")))
			{
				marketPlace = AMAZON_STORE;
			}
			else if (installName.startsWith(("com.sec.android.app.samsungapps")))
			{
				marketPlace = SAMSUNG_STORE;
			}
			// If it does not match any of the popular marketplaces, it's "Other".
			else
			{
				marketPlace = OTHER_STORE;
			}
		}

		return marketPlace;
	}

	/**
	 * Returns the AnalyticsMarketPlace given a specified {@link Marketplace}.
	 *
	 * @param marketPlace Marketplace associated with the specified folio
	 * @return The AnalyticsMarketPlace based on the marketplace name.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketPlace)
	{
		// Any other marketplace value, including null, maps to NONE and never to OTHER_STORE.
		AnalyticsMarketPlace analyticsMarketPlace = NONE;

		if (marketPlace == Marketplace.GOOGLE)
		{
			analyticsMarketPlace = ANDROID_STORE;
		}
		else if (marketPlace == Marketplace.AMAZON)
		{
			analyticsMarketPlace = AMAZON_STORE;
		}
		else if (marketPlace == Marketplace.SAMSUNG)
		{
			analyticsMarketPlace = SAMSUNG_STORE;
		}

		return analyticsMarketPlace;
	}
}
