/*
 * Entitlement exception subtype that adds no behavior, so its user-facing message comes from
 * EntitlementException: localized text for INVALID_CREDENTIALS and null for any other code.
 */
package com.adobe.symp15.entitlement.exceptions;

import com.adobe.symp15.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {

	private static final long serialVersionUID = 1L;
	
	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String developerErrorMessage, Throwable innerException) {
		super(errorCode, developerErrorMessage, innerException);
	}

	public EntitlementsRetrievalException (ViewerExceptionCode errorCode, String developerErrorMessage) {
		super(errorCode, developerErrorMessage);
	}
	
	public EntitlementsRetrievalException (ViewerExceptionCode errorCode, String developerErrorMessage, boolean unrecoverable) {
		super(errorCode, developerErrorMessage, unrecoverable);
	}
}
