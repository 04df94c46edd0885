/*
 * Exception for entitlement failures that carries a ViewerExceptionCode and passes each
 * constructor's arguments unchanged to ViewerException. Its one added behavior maps the
 * INVALID_CREDENTIALS code to a localized message read through MainApplication.getResourceString.
 * For every other code it returns null, which subclasses use as their fallback.
 */
package com.adobe.symp15.entitlement.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;

public class EntitlementException extends ViewerException {

	private static final long serialVersionUID = 1L;
	
    public EntitlementException(ViewerExceptionCode errorCode, String developerErrorMessage, Throwable innerException) {
		super(errorCode, developerErrorMessage, innerException);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String developerErrorMessage, Throwable innerException, boolean isUnrecoverable) {
		super(errorCode, developerErrorMessage, innerException, isUnrecoverable);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String developerErrorMessage) {
		super(errorCode, developerErrorMessage);
	}

	public EntitlementException (ViewerExceptionCode errorCode, String developerErrorMessage, boolean isUnrecoverable) {
		super(errorCode, developerErrorMessage, isUnrecoverable);
	}

	/* (non-Javadoc)
	 * @see com.adobe.symp15.ViewerException#getUserFacingErrorMessage()
	 */
	@Override
	public String getUserFacingErrorMessage() {
		// Stays null unless the code matches below, so callers must handle a null prompt for any
		// other error code.
		String userErrorMessagePrompt = null;
		if (this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS) {
			userErrorMessagePrompt = MainApplication.getResourceString(R.string.entitlements_error_userBadCredentials);
		}
		return userErrorMessagePrompt;
	}
}
