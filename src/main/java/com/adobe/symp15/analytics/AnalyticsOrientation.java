package com.adobe.symp15.analytics;

/**
 * {@link AnalyticsOrientation} contains a list of predefined orientation types that
 * are used while sending the data to track the orientation.
 */
public enum AnalyticsOrientation
{
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	/**
	 * toString returns null for OTHER.
	 */
	OTHER(null);

	String _orientation;

	private AnalyticsOrientation(String orientationString)
	{
		_orientation = orientationString;
	}

	@Override
	public String toString()
	{
		return _orientation;
	}

	/**
	 * Only the two FLIPPED constants return true.
	 */
	public boolean isFlipped()
	{
		return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
	}
}
