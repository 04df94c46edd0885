/*
 * Always carries NETWORK_UNAVAILABLE with an empty message, and always shows the same localized
 * text that SectionDownloadException also uses for that code.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

/**
 * Exception that occurs when network access is required but not available.
 *
 */
public class NetworkUnavailableException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException() 
	{
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}
	
	@Override
	public String getUserFacingErrorMessage() 
	{		
		return MainApplication.getResourceString(2131296310);
	}

}
