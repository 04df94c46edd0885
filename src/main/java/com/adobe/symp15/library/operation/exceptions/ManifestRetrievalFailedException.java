/*
 * Manifest form of MetadataRetrievalFailedException, with an empty message and the parent's fixed
 * user message; the no-argument form uses UNKNOWN_ERROR.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException 
{
	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode errorCode) 
	{
		super(errorCode);
	}
	
	public ManifestRetrievalFailedException() 
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}	
}
