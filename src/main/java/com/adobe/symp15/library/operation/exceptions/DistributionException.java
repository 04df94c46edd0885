/*
 * Distribution failure that records the URL and response code in its message and maps its error
 * code to a localized user message.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

import java.net.URL;

/**
 * Exception encountered when DPS is unable to retrieve a manifest or article from DPS
 *
 */
public class DistributionException extends ViewerException 
{
	private static final long serialVersionUID = 1L;
	private final URL _url;
	private final int _responseCode;
				
	public DistributionException(ViewerExceptionCode errorCode, String message, Throwable cause, URL url, int reponseCode)
	{
		// The caller's text is followed directly by the URL and code: "Fetch failed", null and 404
		// give "Fetch failedURL: Unknown, ResponseCode: 404".
		super(errorCode, message + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: " + reponseCode, cause);
		_url = url;
		_responseCode = reponseCode;
	}
	
	public int getResponseCode() 
	{
		return _responseCode;
	}
	
	@Override
	public String getUserFacingErrorMessage() 
	{
		String message = null;
		
		// INVALID_TICKET has its own resource string, and every other code shares one.
		switch (getErrorCode()) 
		{		
		case INVALID_TICKET:
			message = MainApplication.getResourceString(2131296308);
			break;

		default:
			message = MainApplication.getResourceString(2131296307);
			break;
		}
		
		return message;
	}	
}
