package com.adobe.symp15.utils.concurrent;

/**
 * Check the stack trace to see which method you called.
 *
 */
public class CalledFromWrongThreadException extends RuntimeException
{
	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -2198043386254966905L;

	/**
	 * Thrown when a method runs on a thread it may not run on; the message should say which.
	 */
	public CalledFromWrongThreadException(String msg)
	{
		super(msg);
	}
}
