/*
 * Folio download failure whose error code picks one of seven localized user messages.
 */
package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

/**
 * Exception encountered when processing a Folio during the download stage.
 *
 */
public class FolioDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public FolioDownloadException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}
	
	@Override
	public String getUserFacingErrorMessage() 
	{
		String message = null;
		
		// Codes not listed fall to default and leave message null, so callers get null rather than
		// a generic text, unlike SectionDownloadException.
		switch (getErrorCode()) 
		{		
			case ENTITLEMENT_VERIFICATION_FAILED:
				message = MainApplication.getResourceString(2131296314);
				break;
				
			// Shares its resource id with NO_FREE_DISK_SPACE in SectionDownloadException, and
			// EXTERNAL_STORAGE_ERROR below shares one with that class's SD_FILESYSTEM_ERROR.
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				message = MainApplication.getResourceString(2131296312);
				break;
			
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				message = MainApplication.getResourceString(2131296318);
				break;
			
			case DOWNLOAD_VERIFICATION_FAILED:
				message = MainApplication.getResourceString(2131296317);
				break;
		
			case APP_VERSION_NOT_SUPPORTED:
				message = MainApplication.getResourceString(2131296316);
				break;

			case SD_FILESYSTEM_ERROR:
				message = MainApplication.getResourceString(2131296320);
				break;
				
			case EXTERNAL_STORAGE_ERROR:
				message = MainApplication.getResourceString(2131296313);
				break;
				
			default:
				break;
		}
		
		return message;
	}
}
