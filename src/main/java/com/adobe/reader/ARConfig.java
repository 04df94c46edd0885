package com.adobe.reader;

public class ARConfig {
	public static final String APP_LIBRARY_NAME = "AdobeReader";

	// Fallback cache folder when the application context has none
	public static final String DEFAULT_CACHE_DIR = "/data/data/com.adobe.symp15/viewer/cache/";

	/**
	 * Compile-time flag; nothing in this class reads it.
	 */
	public static final boolean PRE_RC_ONLY = true;

  // Download Directory
	public static final String ATTACHMENTS_DOWNLOAD_SUB_DIR = "attachment_extracted_docs";
}
