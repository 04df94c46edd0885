/*
 * Checked exception for distribution parsing failures; both constructors also write an ERROR log
 * under DISTRIBUTION, so logging happens on construction, even if never thrown.
 */
package com.adobe.symp15.distribution;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * Exception class for exceptions associated with Distribution service 
 */
public class DistributionParserException extends Exception
{
	private static final long serialVersionUID = 3086534210562855238L;

	public DistributionParserException(String message)
	{
		super(message);

		DpsLog.e(DpsLogCategory.DISTRIBUTION, message);
	}

	public DistributionParserException(Throwable cause)
	{
		super(cause);

		DpsLog.e(DpsLogCategory.DISTRIBUTION, cause);
	}

}
