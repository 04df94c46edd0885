/*
 * Generic operation failure that passes an error code and message straight to ViewerException and
 * adds no user-facing message of its own.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

/**
 * Exception for failures that occur during operations.
 *
 */
public class OperationException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	
	public OperationException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}
}
