/*
 * Purchase failure always coded PURCHASING_EXCEPTION, with an alert message id that callers read
 * through getAlertMessageId and that is 0 when none is given.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
	private final static long serialVersionUID = 1L;
	
	private final int _alertMessageId;
	
	public PurchasingException(String exceptionMessage) 
	{
		this(exceptionMessage, 0);
	}
	
	public PurchasingException(String exceptionMessage, int alertMessageId) 
	{
		// A null message becomes "Unknown purchasing exception", as when Subscribe passes null
		// alongside an alert id.
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, exceptionMessage != null ? exceptionMessage : "Unknown purchasing exception" );
		_alertMessageId = alertMessageId;
	}
	
	public int getAlertMessageId() 
	{
		return _alertMessageId;
	}
}
