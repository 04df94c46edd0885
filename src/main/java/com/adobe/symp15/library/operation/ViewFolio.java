/*
 * Opens one folio through the injected FolioOpenController, with that folio set as the operation's
 * owner in postConstruct.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.library.FolioOpenController;
import com.adobe.symp15.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
	@Inject
	FolioOpenController _folioOpenController;
	
	Folio _folio;
	
	protected ViewFolio(Folio folio)
	{
		super(false);
		this._folio = folio;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		super.setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable 
	{
		// Relies on the adapter having injected _folioOpenController before doWork runs.
		_folioOpenController.openFolio(_folio);
	}	
}
