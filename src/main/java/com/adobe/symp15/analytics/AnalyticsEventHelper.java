package com.adobe.symp15.analytics;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Helper class used to hold utility functions for analytics events, products, prices, etc...
 *
 */
public class AnalyticsEventHelper
{
	/**
	 * Gets a formatted string representing the products that are associated with the specified event.
	 *
	 * @param trackEvent
	 * @return String representing s Product
	 */
	public static String getProductsString(TrackEvent trackEvent)
	{
		// Returns null for any event that is not a purchase start or complete.
		String productsString = null;
		if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
		{
			// Required string format: "<Purchase Type>;<Product ID>[.<Marketplace>][;<Number of Units>;<Price>]"
			productsString = String.format(Locale.US, "%s;%s", trackEvent.purchaseType, trackEvent.productId);
			if (trackEvent.marketplace != null && !Strings.isNullOrEmpty(trackEvent.marketplace.toString()))
			{
				// For example "single;id1" with marketplace "androidStore" becomes
				// "single;id1.androidStore".
				productsString = String.format(Locale.US, "%s.%s", productsString, trackEvent.marketplace.toString());
			}
			if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
			{
				// Add number of units and price if purchase has completed
				productsString = String.format(Locale.US, "%s;%d;%s", productsString, trackEvent.units, Strings.nullToEmpty(trackEvent.price));
			}
		}
		return productsString;
	}

	/**
	 * Get the price in the local currency as a string from priceAmountMicros in SkuDetails.
	 *
	 * @param priceAmountMicros from SkuDetails
	 * @return price string in the local currency
	 */
	public static String getPriceFromPriceAmountMicros(String priceAmountMicros)
	{
		// Throws NumberFormatException on null or non-numeric input.
		double priceMicros = Double.parseDouble(priceAmountMicros);
		// For example 1990000 micros gives 1.99; the "#.######" pattern keeps up to six decimals
		// and drops trailing zeros.
		double priceUnits   = priceMicros / 1000000;
		DecimalFormat df = new DecimalFormat("#.######");
		return df.format(priceUnits);
	}

	private static Locale getLocaleOfFormattedPrice(String formattedPrice)
	{
		Resources resource = MainApplication.getAppContext().getResources();
		final Configuration configuration = resource.getConfiguration();
		final Locale defaultLocale = configuration.locale; // will get locale from user's phone. used as fallback

		if (formattedPrice != null)
		{
			// Strips digits, '.', ',', whitespace and '+', leaving only the currency symbol text.
			final String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

			Locale[] availableLocales = NumberFormat.getAvailableLocales();
			for (Locale locale : availableLocales)
			{
				// The first available locale whose localized or default symbol matches wins, so
				// shared symbols such as "$" resolve to whichever locale comes first.
				if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(currencySymbol) ||
						NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(currencySymbol))
				{
					return locale;
				}
			}

			DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, defaultLocale.toString());
		}

		// Used for null input or when no symbol matches.
		return defaultLocale;
	}

	// Detect locale of the formatted price and obtain its currency code
	public static String getCurrencyCodeFromFormattedPrice(String formattedPrice)
	{
		Locale locale = getLocaleOfFormattedPrice(formattedPrice);

		NumberFormat format = NumberFormat.getCurrencyInstance(locale);
		Currency currency = format.getCurrency();

		return currency.getCurrencyCode();
	}

	/**
	 * Get the price as a string from formatted price
	 *
	 * @param formattedPrice
	 * @return the price in the local currency
	 */
	public static String getPriceFromFormattedPrice(String formattedPrice)
	{
		if (formattedPrice == null)
		{
			return null;
		}

		formattedPrice = formattedPrice.trim();
		String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
		// If nothing is stripped, the symbol is "" and indexOf returns 0, so the whole trimmed
		// string is returned.
		int currencySymbolIndex = formattedPrice.indexOf(currencySymbol);
		// Handles the symbol both before the number ("$1.99") and after it ("1,99 €").
		String price = currencySymbolIndex == 0 ? formattedPrice.substring(currencySymbol.length()).trim()
				: formattedPrice.substring(0, currencySymbolIndex).trim();
		// Decimal commas become dots, for example "1,99" becomes "1.99"; grouping separators
		// are removed, for example "1,299.99" and "1.299,99" both become "1299.99".
		int lastComma = price.lastIndexOf(',');
		if (price.lastIndexOf('.') > lastComma || price.indexOf(',') != lastComma)
		{
			return price.replaceAll(",", "");
		}
		return price.replaceAll("\\.", "").replaceAll(",", ".");
	}

	/**
	 * Returns a combination of the folio level orientation constraint and whether the current device
	 * orientation is flipped (reverse landscape or upside-down portrait). Orientation is hardcoded
	 * if folio level orientation is landscape or portrait.
	 *
	 * @param supportedOrientations The supported orientation option for the folio.
	 * @param currentDeviceOrientation The current orientation of the device.
	 * @return The orientation to be stored to the events to be sent.
	 */
	public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations supportedOrientations, AnalyticsOrientation currentDeviceOrientation)
	{
		// Any other supported-orientation setting passes the device orientation through unchanged.
		AnalyticsOrientation orientationForAnalyticsEvents = currentDeviceOrientation;
		if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
		{
			if (currentDeviceOrientation.isFlipped())
			{
				orientationForAnalyticsEvents = AnalyticsOrientation.LANDSCAPE_FLIPPED;
			}
			else
			{
				orientationForAnalyticsEvents = AnalyticsOrientation.LANDSCAPE;
			}
		}
		else if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
		{
			if (currentDeviceOrientation.isFlipped())
			{
				orientationForAnalyticsEvents = AnalyticsOrientation.PORTRAIT_FLIPPED;
			}
			else
			{
				orientationForAnalyticsEvents = AnalyticsOrientation.PORTRAIT;
			}
		}
		// Otherwise, no need to modify orientation.

		return orientationForAnalyticsEvents;
	}

	public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedTrackEvent, TrackEvent trackEvent)
	{
		cachedTrackEvent.networkStatus = trackEvent.networkStatus;

		// Only the first event type decides whether folio orientation rules apply.
		TrackEventType trackEventType = cachedTrackEvent.eventTypes.get(0);
		if (TrackEventType.isFolioRelatedEvent(trackEventType))
		{
			// Orientation is either hardcoded to landscape or portrait if folio level orientation is specified.
			// The hardcoded landscape/portrait will reflect whether the current device orientation is reverse landscape or upside-down portrait,
			// therefore we have to query the current orientation.
			cachedTrackEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(
					cachedTrackEvent.folioSupportedOrientations, trackEvent.orientation);
		}
		else // otherwise orientation is the device orientation
		{
			cachedTrackEvent.orientation = trackEvent.orientation;
		}
	}

	public static String getOmniturePageName(TrackEvent trackEvent)
	{
		String pageName = trackEvent.getName();
		if (!Strings.isNullOrEmpty(trackEvent.folioName))
		{
			pageName += " | " + trackEvent.folioName;
			if (!Strings.isNullOrEmpty(trackEvent.stackTitle))
			{
				pageName+= " | " + trackEvent.stackTitle;
			}
			else if (!Strings.isNullOrEmpty(trackEvent.stackId))
			{
				pageName+= " | " + trackEvent.stackId;
			}
		}
		return pageName;
	}

	public static String getEventContext(TrackEvent trackEvent)
	{
		String eventContext = null;
		// The limits are in UTF-8 bytes, not characters; see trim.
		final int ONLY_LIBRARY_MODULE_BYTES_COUNT = 10;
		final int FOLIO_NAME_BYTES_COUNT = 27;

		// Returns null when the short name is null or empty.
		String eventName = trackEvent.eventTypes.get(0).getShortEventName();
		if ((eventName != null) && (eventName.length() > 0))
		{
			eventContext = trim(eventName, ONLY_LIBRARY_MODULE_BYTES_COUNT);
			if (!Strings.isNullOrEmpty(trackEvent.folioName))
			{
				eventContext += " | " +  trim(trackEvent.folioName, FOLIO_NAME_BYTES_COUNT);
				boolean fieldsShouldBeAppended = false;
				final int STACK_TITLE_BYTES_COUNT = 25;

				if (!Strings.isNullOrEmpty(trackEvent.stackTitle))
				{
					eventContext += " | " + trim(trackEvent.stackTitle, STACK_TITLE_BYTES_COUNT);
					fieldsShouldBeAppended = true;
				}
				else if (!Strings.isNullOrEmpty(trackEvent.stackId))
				{
					eventContext += " | " + trim(trackEvent.stackId, STACK_TITLE_BYTES_COUNT);
					fieldsShouldBeAppended = true;
				}

				// The screen and overlay fields are appended only after a stack title or id.
				if (fieldsShouldBeAppended)
				{
					final int SCREENID_BYTES_COUNT = 3;
					if (!Strings.isNullOrEmpty(trackEvent.screenId))
					{
						eventContext += " | " + trim(trackEvent.screenId, SCREENID_BYTES_COUNT);
					}

					final int OVERLAY_BYTES_COUNT = 25;
					if (!Strings.isNullOrEmpty(trackEvent.overlayName))
					{
						eventContext += " | " + trim(trackEvent.overlayName, OVERLAY_BYTES_COUNT);
					}
				}
			}
		}
		return eventContext;
	}

	/**
	 * Trims off bytes from the input string if it is greater than the required length.
	 * @param inputString any string that is encoded as UTF-8.
	 * @param requiredLength is the required length of the returned string.
	 * @return the input string trimmed off to the required length.
	 */
	private static String trim(final String inputString, int requiredLength)
	{
		String finalString = inputString;
		try
		{
			byte[] byteArray = inputString.getBytes("UTF-8");
			// Strings that already fit are returned unchanged.
			if (byteArray.length > requiredLength)
			{
				int i = 0;
				int count = 0;
				do
				{
					// The byte advance is chosen from the lead byte's high bits.
					if ((byteArray[i] & 0x80) == 0) //0xxxxxxx , one byte UTF-8
					{
						i += 1;
					}
					else if ((byteArray[i] & 0xC0) == 0x80) //10xxxxxx
					{
						i += 2;
					}
					else if ((byteArray[i] & 0xE0) == 0xC0) //110xxxxx
					{
						i += 3;
					}
					else
					{
						i += 4;
					}

					// Count is the number of characters whose bytes end within requiredLength; for
					// example "aé" with limit 2 counts only 'a'.
					if (i <= requiredLength)
					{
						count += 1;
					}
				} while (i <= requiredLength);

				// Count is used as a UTF-16 index, so characters outside the BMP (two chars each)
				// shift the cut.
				finalString = inputString.substring(0, count);
			}
		}
		catch (UnsupportedEncodingException exception)
		{
			// A JVM always supports UTF-8, so this branch is not reached in practice.
			finalString = "";
		}
		return finalString;
	}

	public static boolean isPersistedData(int event)
	{
		return event == 2 ||
				event == 30 ||
				event == 18 ||
				event == 3 ||
				event == 33 ||
				event == 42 ||
				event == 25;
	}
}
