/*
 * Checked exception that wraps the cause of a configuration parsing failure.
 */
package com.adobe.symp15.configuration.exceptions;

public class ConfigParserException extends Exception
{
	public ConfigParserException(Throwable e)
	{
		super(e);
	}

	private static final long serialVersionUID = 1L;	
}
