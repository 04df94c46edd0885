package com.adobe.symp15.entitlement;

/**
 * Exception class for {@link DirectEntitlementParser} exceptions
 */
public class DirectEntitlementParserException extends Exception {

	/**
	 * Fixed so serialized forms stay compatible while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance that wraps the given base exception
	 * @param baseException The exception to be wrapped
	 */
	public DirectEntitlementParserException(Throwable baseException) {
		// The original exception stays reachable through getCause().
		super(baseException);
	}
}
