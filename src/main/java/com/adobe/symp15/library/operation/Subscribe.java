/*
 * Applies the outcome of a subscription purchase to the library. The constructor keeps the model,
 * product id and response, Dagger injects the entitlement service and folio factory, postConstruct
 * makes the library model the owner, and doWork then acts on the response. An OK response with a
 * receipt either registers and stores a new subscription or updates the stored one. Other known
 * responses are only logged, while a missing response, a missing receipt or an unknown response
 * code throw PurchasingException.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.exceptions.PurchasingException;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.Subscription;
import com.adobe.symp15.purchasing.PurchasingService;
import com.adobe.symp15.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	FolioFactory _folioFactory;
	
	private LibraryModel _libraryModel;
	private PurchasingService.PurchaseResponse _response;
	private String _productId;
	
	/**
	 * Only stores its arguments; the injected fields stay null until the adapter's injectMembers
	 * runs.
	 */
	protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) 
	{
		super(true);			
		_libraryModel = libraryModel;
		_response = response;
		_productId = productId;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		super.setOwner(_libraryModel);
	}
	
	@Override
	protected void doWork() throws Throwable 
	{
		// A null response is treated as a failure of the operation rather than as a silent no-op.
		if(_response == null)
		{
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
				
		if (_response.response == PurchasingService.Response.OK) 
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

			if (_response.receipt != null) 
			{
				Subscription currentSubscription = _folioFactory.createSubscription(_response.receipt);

				// If there isn't a subscription yet then make it
				if (!_libraryModel.getSubscriptions().containsKey(currentSubscription.getHashKey())) 
				{
					// Registration comes first, so if the entitlement service rejects the receipt
					// the exception leaves before the subscription is added to the model or
					// persisted.
					registerSubscriptionReceipt(_response.receipt);
					_libraryModel.addSubscriptions(super._key, Arrays.asList(currentSubscription));
					
					currentSubscription.persist();
				}
				// There is a subscription so go ahead and update it
				else 
				{
					// The stored subscription is found by the same hash key, and persist runs only
					// when updateWith returns true.
					if (_libraryModel.getSubscriptions().get(currentSubscription.getHashKey()).updateWith(super._key, _response.receipt)) 
					{
						currentSubscription.persist();
					}
				}
			} 
			else 
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}
		} 
		else if(_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) 
		{
			// This and the next two branches only log, so doWork returns normally and the caller
			// sees no failure.
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		}
		else if(_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
		}
		else if (_response.response == PurchasingService.Response.ERROR) 
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		}
		else 
		{
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			throw new PurchasingException("Reponse: " + _response);
		}
	}
	
	/**
	 * Turns any failure of receipt registration into PurchasingException. INVALID_PURCHASE and
	 * PUBLICATION_CONFIGURATION carry an alert message id and a null message, which
	 * PurchasingException replaces with its default text. NOT_FOUND and every other failure carry
	 * only a message.
	 */
	private void registerSubscriptionReceipt(final Receipt receipt) throws PurchasingException 
	{
		try 
		{
			_entitlementService.registerSubscriptionReceipt(receipt);
		} 
		catch (Exception ex) 
		{
			if (ex instanceof ViewerException && ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) 
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, 2131296357);
			}
			
			if (ex instanceof ViewerException && ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) 
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, 2131296360);
			}
			
			if (ex instanceof ViewerException && ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.NOT_FOUND) 
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			}
			
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation failed.");
			throw new PurchasingException("Subscription receipt validation failed.");
		}
	}
}
