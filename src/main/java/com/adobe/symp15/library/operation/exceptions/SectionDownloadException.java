package com.adobe.symp15.library.operation.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Combines the failures from downloading one section into a single exception. The constructor
 * picks one error code for the whole list through getDominantCauseError, which first maps each
 * cause with getErrorCodeFromThrowable. A single cause also becomes the Java cause, while two or
 * more are kept and printed as Suppressed entries after the main stack trace.
 * getUserFacingErrorMessage then turns the chosen code into localized text.
 */
public class SectionDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final List<Throwable> _throwables;
	
	public SectionDownloadException(final String message, final List<Throwable> throwables)
	{
		// The list must not be null, because the size call here would throw even though
		// getDominantCauseError accepts null; an empty list gives UNKNOWN_ERROR and no cause.
		super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next() : null);
		_throwables = throwables;
	}
	
	@Override
	public void printStackTrace(PrintStream s) 
	{
		super.printStackTrace(s);
		// A single throwable is already printed by super as the cause, so the extra entries are
		// written only for two or more.
		if (_throwables.size() > 1) 
		{	
			for (final Throwable t : _throwables) 
			{
				s.append("\tSuppressed: ");
				t.printStackTrace(s);
			}
		}
	}
	
	@Override
	public void printStackTrace(PrintWriter s) 
	{
		super.printStackTrace(s);
		if (_throwables.size() > 1) 
		{	
			for (final Throwable t : _throwables) 
			{
				s.append("\tSuppressed: ");
				t.printStackTrace(s);
			}
		}
	}
	
	@Override
	public String getUserFacingErrorMessage() 
	{
		String message = null;
		
		// Every branch assigns a string, and FULFILLMENT_ERROR and default share the same
		// resource, so UNKNOWN_ERROR shows the same text as a fulfillment failure.
		switch (getErrorCode()) 
		{		
			case NETWORK_UNAVAILABLE:
				message = MainApplication.getResourceString(2131296310);
				break;
				
			case INVALID_MD5:
				message = MainApplication.getResourceString(2131296311);
				break;
			
			case SD_FILESYSTEM_ERROR:
				message = MainApplication.getResourceString(2131296313);
				break;
				
			case NO_FREE_DISK_SPACE:
				message = MainApplication.getResourceString(2131296312);
				break;
			
			case FULFILLMENT_ERROR:
				message = MainApplication.getResourceString(2131296317);
				break;
			
			case ENTITLEMENT_ERROR:
				message = MainApplication.getResourceString(2131296314);
				break;

			default:
				message = MainApplication.getResourceString(2131296317);
				break;
		}
		
		return message;
	}
	
	/**
	 * A DistributionException counts as FULFILLMENT_ERROR; a PartDownloadException keeps
	 * NETWORK_UNAVAILABLE or INVALID_MD5 and folds three filesystem or extraction codes into
	 * SD_FILESYSTEM_ERROR; anything else is UNKNOWN_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
	{
		ViewerExceptionCode errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
		if (t instanceof DistributionException)
		{
			errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
		}
		else if (t instanceof PartDownloadException)
		{
			PartDownloadException ex = (PartDownloadException)t;
			switch (ex.getErrorCode())
			{
				case NETWORK_UNAVAILABLE:
	                errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
	                break;
	                
				case INVALID_MD5:
					errorCode = ViewerExceptionCode.INVALID_MD5;
					break;
					
				case SD_FILESYSTEM_ERROR:
				case INTERNAL_FILESYSTEM_EXCEPTION:
				case EXTRACTION_EXCEPTION:
					errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					break;
					
				default:
					break;
			}
		}
		
		return errorCode;
	}
	
	public static ViewerExceptionCode getDominantCauseError(List<Throwable> causes)
	{
		ViewerExceptionCode dominantCauseException = ViewerExceptionCode.UNKNOWN_ERROR;
		if (causes == null || causes.size() == 0)
		{
			return dominantCauseException;
		}
		else if (causes.size() == 1)
		{
			dominantCauseException = getErrorCodeFromThrowable(causes.get(0));
			return dominantCauseException;
		}
		else
		{
			int networkUnavailable = 0;
			int fulfillmentError = 0;
			int unknownError = 0;
			
			Collection<ViewerExceptionCode> error_codes = new ArrayList<ViewerExceptionCode>();
			
			for (Throwable t : causes)
			{
				// One filesystem cause decides the result at once, whatever the other causes are.
				if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
				{
					return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				}
				else
				{
					error_codes.add(getErrorCodeFromThrowable(t));
				}
			}
			
	        for (ViewerExceptionCode code : error_codes)
	        {
	            // INVALID_MD5 and any other code land in the unknown count here, so with two or
	            // more causes a checksum failure never becomes the result.
	            switch (code)
	            {
	                case NETWORK_UNAVAILABLE:
	                    networkUnavailable += 1;
	                    break;
	                    
	                case FULFILLMENT_ERROR:
	                    fulfillmentError += 1;
	                    break;
	                    
	                case UNKNOWN_ERROR:
	                    unknownError += 1;
	                    break;
	                    
	                default:
	                    unknownError += 1;
	                    break;
	            }
	        }
	        
	        // look for a single dominant reason among the causes
	        int halfSize = (int) Math.floor(causes.size() / 2.0);
	        int thirdSize = (int) Math.ceil(causes.size() / 3.0);
	        
	        // A code wins if it holds more than half the causes, and at most one count can, so the
	        // order of these checks does not change the result; with 5 causes halfSize and
	        // thirdSize are both 2, so 3 network failures give NETWORK_UNAVAILABLE.
	        if (networkUnavailable > halfSize)
	        {
	            dominantCauseException = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                return dominantCauseException;
	        }
	        else if (unknownError > halfSize)
	        {
	            dominantCauseException = ViewerExceptionCode.UNKNOWN_ERROR;
	            return dominantCauseException;
	        }
	        else if (fulfillmentError > halfSize)
	        {
	            dominantCauseException = ViewerExceptionCode.FULFILLMENT_ERROR;
                return dominantCauseException;
	        }
	        else if (networkUnavailable >= thirdSize && fulfillmentError >= thirdSize)
	        {
                dominantCauseException = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                return dominantCauseException;
	        }
	        else
	        {
                // Everything else is UNKNOWN_ERROR, e.g. 1 network, 1 fulfillment and 2 unknown of
                // 4, where both thresholds are 2.
                dominantCauseException = ViewerExceptionCode.UNKNOWN_ERROR;
                return dominantCauseException;
	        }
		}
	}
}
