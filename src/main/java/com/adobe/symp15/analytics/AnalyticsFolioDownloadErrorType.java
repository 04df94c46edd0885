package com.adobe.symp15.analytics;

/**
 * {@link AnalyticsFolioDownloadErrorType} - Enumeration used to specify the
 * various error types encountered while downloading the folio.
 */
public enum AnalyticsFolioDownloadErrorType
{
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error")
	;

	/**
	 * Holds the display text returned by toString.
	 */
	String _errorType;

	private AnalyticsFolioDownloadErrorType(String errorType)
    {
		_errorType = errorType;
    }

	@Override
	public String toString()
	{
		return _errorType;
	}
}
