package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

/**
 * Exception when metadata needed to process a folio can't be retrieved or used.
 *
 */
public class MetadataRetrievalFailedException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	
	public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
	{
		// The message is always empty, so logs carry only the code.
		super(errorCode, "");
	}
	
	public MetadataRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
	
	@Override
	public String getUserFacingErrorMessage() 
	{		
		// The same string is returned whatever the error code is.
		return MainApplication.getResourceString(2131296317);
	}
}
