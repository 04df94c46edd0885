/*
 * Buys a single folio through the platform purchasing service and records the result as an
 * entitlement on the folio. doWork tracks the start, then calls purchase; an OK or already-owned
 * response leads to receipt registration with EntitlementService and then setEntitled, which
 * writes and persists the entitlement type. Failures throw PurchasingException, some after an
 * alert dialog.
 */
package com.adobe.symp15.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.analytics.PurchaseType;
import com.adobe.symp15.analytics.TrackEventType;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.library.operation.exceptions.PurchasingException;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.purchasing.PurchasingActivity;
import com.adobe.symp15.purchasing.PurchasingService;
import com.adobe.symp15.purchasing.PurchasingService.Response;
import com.adobe.symp15.purchasing.PurchasingServiceFactory;
import com.adobe.symp15.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void>
{
	private Folio _folio;
	private PurchasingActivity _activity;

	@Inject
	EntitlementService _entitlementService;
	@Inject
	TrackerService _trackerService;
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	@Inject
	PersistenceManager _persistenceManager;

	protected FolioPurchase(Folio folio, PurchasingActivity activity)
	{
		super(true);
		_folio = folio;
		_activity = activity;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		this.setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		String productId = _folio.getProductId();

		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(),
				_folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

		// A missing purchasing service is reported as a PurchasingException with no message.
		if (_purchasingServiceFactory.getPurchasingService() == null)
		{
			throw new PurchasingException(null);
		}
		PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService()
				.purchase(_activity, productId, "");
		if (purchaseResponse == null)
		{
			throw new PurchasingException(null);
		}

		// Only OK and ITEM_ALREADY_OWNED continue to entitlement; every other response reaches the
		// final else and throws.
		if (purchaseResponse.response == Response.ITEM_ALREADY_OWNED || purchaseResponse.response == Response.OK)
		{
			if (purchaseResponse.response == Response.OK)
			{
				_trackerService
						.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(),
								_folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
			}
			// If the resonse is ITEM_ALREADY_OWNED, then it may be due to an unsynced purchase and the receipt list needs to be fetched
			else if (purchaseResponse.response == Response.ITEM_ALREADY_OWNED)
			{
				DpsLog.w(DpsLogCategory.PURCHASING,
						"Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
				List<Receipt> receiptsInStore = null;
				try
				{
					// An interruption is logged rather than rethrown, leaving receiptsInStore null
					// so the no-receipt path below alerts and throws.
					receiptsInStore = _purchasingServiceFactory.getPurchasingService().getReceipts();

				}
				catch (InterruptedException e)
				{

					DpsLog.e(DpsLogCategory.PURCHASING, e,
							"Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				}
				if (receiptsInStore != null)
				{
					for (Receipt groRemoteReceipt : receiptsInStore)
					{
						// The first store receipt whose productId matches is attached; later
						// matches are ignored.
						if (productId.equals(groRemoteReceipt.productId))
						{
							// Attach the receipt in store just in case we need it for registration
							purchaseResponse.receipt = groRemoteReceipt;
							DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
							break;
						}

					}
				}

				if (purchaseResponse.receipt == null)
				{
					// The store reports the folio as owned but has no receipt for it.
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
					// Let the user know that we got an already-owned response from purchase service but no receipts
					String message = MainApplication.getResourceString(R.string.purchase_error_msg_no_remote_receipt);
					alert(message);
					throw new PurchasingException("Response: " + purchaseResponse.response);
				}

			}

			// At this point, we should have either
			// a fresh receipt or one found in the store's cache.
			// Either way, register it and verify entitlement
			// with the entitlement server.
			try
			{

				_entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);
				// setEntitled is reached only if registerReceipt returns without throwing;
				// anything thrown by either call lands in the catch below.
				setEntitled("receipt");
			}
			catch (Exception e)
			{
				if (e instanceof ViewerException)
				{
					ViewerException agsException = (ViewerException)e;
					switch (agsException.getErrorCode())
					{
						// These codes and NOT_FOUND are treated as a definite refusal: an alert is
						// shown and nothing is marked entitled. Any other ViewerException code,
						// and any other exception, fall through to the UNSYNCED marking.
						case INVALID_PURCHASE:
						case PUBLICATION_CONFIGURATION:
						{
							// Folio is not entitled. throw PurchasingException so that it won't be marked as Entitled.
							DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", agsException.getErrorCode());
							alert(agsException.getUserFacingErrorMessage());
							throw new PurchasingException(null);
						}
						case NOT_FOUND:
						{
							DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", agsException.getErrorCode());

							String message = MainApplication.getResourceString(R.string.entitlement_error_msg_product_id_mismatch);
							alert(message);
							throw new PurchasingException(null);
						}
					}
				}
				// Otherwise if validation fails, mark the folio entitled anyway.

				setEntitled("UNSYNCED");
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
			}
		}
		else
		{
			if (purchaseResponse.response == Response.BILLING_UNAVAILABLE)
			{
				String message = MainApplication.getResourceString(R.string.purchase_error_msg_store_not_found);
				alert(message);
			}
			// Every non-success response throws, including BILLING_UNAVAILABLE, which also shows a
			// store-not-found alert first.
			throw new PurchasingException("Response: " + purchaseResponse.response);
		}
	}

	private void setEntitled(String entitlementType)
	{
		FolioDescriptor folioDescriptor = new FolioDescriptor();
		folioDescriptor.id = _folio.getId();
		folioDescriptor.entitlementType = entitlementType;
		// _key is inherited from Operation and passed along with the descriptor to updateWith.
		_folio.updateWith(_key, folioDescriptor);

		try
		{
			// A database failure is only logged, so the in-memory entitlement stays set and doWork
			// still completes normally.
			_folio.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}

	private void alert(final String message)
	{
		Activity currentActivity = MainApplication.getCurrentActivity();

		// Dialogs appear only when the foreground activity is a LibraryActivity that has not
		// disabled native alerts; otherwise the message is silently dropped.
		if (message != null && currentActivity instanceof LibraryActivity)
		{
			if (!((LibraryActivity)currentActivity).shouldDisableNativeAlert())
			{
				// doWork runs off the UI thread, so the dialog is posted through the purchasing
				// activity.
				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.ok_button,
								null).show();
					}
				});
			}
		}
	}
}
