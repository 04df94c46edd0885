/*
 * Part download failure with an error code and optional cause; SectionDownloadException reads that
 * code to classify network, checksum and filesystem failures of a section.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

/**
 * Exception for failures that occur during part download and processing.
 *
 */
public class PartDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	
	public PartDownloadException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}
	
	public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}
}
