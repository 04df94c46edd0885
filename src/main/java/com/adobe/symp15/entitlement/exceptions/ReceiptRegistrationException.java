/*
 * Entitlement exception whose user-facing message is chosen by error code. INVALID_PURCHASE and
 * PUBLICATION_CONFIGURATION each get their own localized text, and any other code defers to
 * EntitlementException.
 */
package com.adobe.symp15.entitlement.exceptions;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {

	private static final long serialVersionUID = 1L;
	
	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String developerErrorMessage) {
		super(errorCode, developerErrorMessage);
	}
	
	public ReceiptRegistrationException (ViewerExceptionCode errorCode, String developerErrorMessage, boolean unrecoverable) {
		super(errorCode, developerErrorMessage, unrecoverable);
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.symp15.ViewerException#getUserFacingErrorMessage()
	 */
	@Override
	public String getUserFacingErrorMessage() {
		String userErrorMessagePrompt = null;
		switch(this.getErrorCode()) {
		case INVALID_PURCHASE:
			userErrorMessagePrompt = MainApplication.getResourceString(R.string.entitlements_error_userPurchaseCannotBeVerified);
			break;
		case PUBLICATION_CONFIGURATION:
			userErrorMessagePrompt = MainApplication.getResourceString(R.string.entitlements_error_unableToPurchase);
			break;
		// Deferring to the parent keeps INVALID_CREDENTIALS mapped to the bad-credentials text;
		// every remaining code ends up as null.
		default:
			userErrorMessagePrompt = super.getUserFacingErrorMessage();
			break;
		}		
		return userErrorMessagePrompt;
	}
}
