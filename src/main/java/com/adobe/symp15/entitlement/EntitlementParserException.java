package com.adobe.symp15.entitlement;

/**
 * Exception class for entitlement parser exceptions
 */
public class EntitlementParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance that wraps the given base exception
	 * @param baseException The exception to be wrapped
	 */
	public EntitlementParserException(Throwable baseException) {
		// The original exception stays reachable through getCause().
		super(baseException);
	}
}
