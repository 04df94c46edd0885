/*
 * Builds and caches one PurchasingService, chosen by the marketplace in the injected settings. The
 * injected fields must be set before the first call to getPurchasingService. That method is
 * synchronized, so concurrent first calls create only one service, and later calls return the same
 * instance.
 */
package com.adobe.symp15.purchasing;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.Marketplace;
import com.adobe.symp15.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {

	@Inject LoggingService _loggingService;
	@Inject SettingsService _settingsService;

	/**
	 * Stays null when the marketplace is neither Google nor Amazon, so getPurchasingService
	 * returns null and checks the marketplace again on each later call.
	 */
	private PurchasingService enabledPurchasingService = null;

	@Inject
	public PurchasingServiceFactory() {}

	public synchronized PurchasingService getPurchasingService() {
		if (enabledPurchasingService == null) {
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_loggingService);
			} else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				// Unlike the Google branch, the Amazon service is built with a fresh manager and
				// is not given the injected logging service.
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}

		return enabledPurchasingService;
	}
}
