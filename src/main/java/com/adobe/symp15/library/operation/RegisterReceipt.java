/*
 * Operation that records a purchase receipt with the entitlement service and then marks the folio
 * as entitled. doWork picks the subscription or single-receipt call based on the receipt type,
 * updates the folio with a descriptor of the same kind and persists it.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.purchasing.Product;
import com.adobe.symp15.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void> {

	//Injected
	@Inject EntitlementService _entitlementService;
	
	private Folio _folio;
	private Receipt _receipt;
	
	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);
		_folio = folio;
		_receipt = receipt;
	}

	@Override
	protected void doWork() throws Throwable {
		// A SUBSCRIPTION receipt is registered without a folio id. Any other type is tied to this
		// folio's id.
		if(_receipt.type == Product.Type.SUBSCRIPTION) {
			_entitlementService.registerSubscriptionReceipt(_receipt);
		} else {
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}
		
		FolioDescriptor fd = new FolioDescriptor();
		fd.id = _folio.getId();
		// For example, a SUBSCRIPTION receipt produces the entitlement type "subscription", and
		// any other type produces "receipt".
		fd.entitlementType =  _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
		_folio.updateWith(_key, fd);
		
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Needs the folio that the constructor already stored, so the owner is set right after the
		// superclass setup.
		setOwner(_folio);
	}

}
