package com.adobe.symp15.purchasing;

import android.content.Intent;

import com.adobe.symp15.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Base of the activities a purchase can be started from: results of the store's own activities
 * come back here and are handed to the purchasing service.
 */
public class PurchasingActivity extends DpsActivity
{
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Super first, so the base activity sees every result too.
		super.onActivityResult(requestCode, resultCode, data);

		PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
		// The factory may give no service; the result is then dropped.
		if (purchasingService != null)
		{
			// The request code tells the service whether the result is one of its own.
			purchasingService.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
