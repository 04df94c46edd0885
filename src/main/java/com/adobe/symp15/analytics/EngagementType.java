package com.adobe.symp15.analytics;

/**
 * How an overlay was started; toString gives the reported value.
 */
public enum EngagementType
{
	USER_INITIATED("User Initiated"),
	AUTO_STARTED("Auto Started");

	private final String _engagementType;

	private EngagementType(String engagementType)
	{
		_engagementType = engagementType;
	}

	@Override
	public String toString()
	{
		// The reported text, not the constant name. Renaming a constant does not change the
		// reports.
		return _engagementType;
	}
}
