package com.adobe.symp15.entitlement;

/**
 * Data Transport Object (DTO) for the service response to a call to
 * SignInWithCredentials.
 * 
 */
public class DirectEntitlementResponse {
	/**
	 * -1 means no code was recorded, either from the server body or from an HTTP status.
	 */
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
