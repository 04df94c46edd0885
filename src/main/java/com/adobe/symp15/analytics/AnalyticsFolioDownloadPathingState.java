package com.adobe.symp15.analytics;

/**
 * {@link AnalyticsFolioDownloadPathingState} - Enumeration used to specify the state of folio
 * download at any given instant.
 */
public enum AnalyticsFolioDownloadPathingState
{
	/**
	 * User has started the download.
	 */
	USER_STARTED("user started"),

	/**
	 * Download is paused due to some error like network not available etc.
	 */
	PAUSED_BY_ERROR("paused by error"),


	/**
	 * User has paused the download.
	 */
	PAUSED_BY_USER("user paused"),

	/**
	 * Download is paused as another folio download is started.
	 */
	PAUSED_BY_DOWNLOAD("paused by another download"),

	/**
	 * Download is terminated.
	 */
	FAILED("terminated"),

	/**
	 * Download is cancelled.
	 */
	CANCELLED("cancelled"),

	/**
	 * Download is complete.
	 */
	COMPLETED("completed"),

	/**
	 * These reuse the same strings as AnalyticsFolioDownloadErrorType, so fromString can map error
	 * text to a state.
	 */
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error")
	;

	String _downloadStatus;

	private AnalyticsFolioDownloadPathingState(String downloadStatus)
	{
		_downloadStatus = downloadStatus;
	}


	@Override
	public String toString()
	{
		return _downloadStatus;
	}

	/**
	 * <p>
	 * Convert the string to the enum constant whose string value matches it, ignoring case;
	 * if no matching constant is found throw a new IllegalArgumentException.
	 *
	 * @param name String value of the enum constant to be converted to its object.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String name)
	{
		// Null or unmatched names throw, and the match ignores case against the display text, not
		// the constant name.
		if (name != null)
		{
			// Display strings must stay unique, or the earlier constant shadows the later one.
			for (AnalyticsFolioDownloadPathingState enumConstant : AnalyticsFolioDownloadPathingState.values())
			{
				if (name.equalsIgnoreCase(enumConstant.toString()))
				{
					return enumConstant;
				}
			}
		}
		throw new IllegalArgumentException("Unknown Pathing State");
	}
}
