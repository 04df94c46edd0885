/*
 * Fixed set of log categories, each with an Android log tag and an enabled flag. DpsLog checks
 * isEnabled() before writing anything and passes getTag() as the tag. Every category starts
 * enabled unless its constructor passes false; here only PREVIEW_IMAGES and RENDERER do.
 */
package com.adobe.symp15.debug.log;

/**
 * Settable categories for library event logging. Used by {@link DpsLog} to help classify incoming information.
 */

public enum DpsLogCategory
{
	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
	BACKGROUND_SERVICE("BACKGROUND SERVICE"),
	/**
	 * Passing true matches the default, so the category behaves like one built with the
	 * single-argument constructor.
	 */
	BITMAP_POOLING("BITMAP POOLING", true),
	CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
	DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
	FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
	FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
	JS_BRIDGE("JS BRIDGE"),
	LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
	MEMORY("MEMORY"),
	MODEL("MODEL"),
	MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PDF("PDF"),
	PREVIEW_IMAGES("PREVIEW IMAGES", false),	//off by default
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER", false),	//off by default
	SDK("SDK"),
	SETTINGS("SETTINGS"),
	TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE("PERFORMANCE", true),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	WEBVIEW("WEBVIEW"),
	LOGGING("LOGGING"),
		HTML("HTML");

	private final String _tag;
	/**
	 * The flag is written only by the constructors, so each category's state is fixed when the
	 * enum loads.
	 */
	private boolean _isEnabled = true;

	DpsLogCategory(String tag)
	{
		if (tag == null)
			tag = "INVALIDTAG";

		// Tags longer than 23 characters keep only their first 23; a 30-character tag loses its
		// last 7, while "EXTERNAL INTENT HANDLER" is exactly 23 and stays whole.
		_tag = tag.length() > 23 ? tag.substring(0, 23) : tag;	//max tag size = 23
	}

	DpsLogCategory(String tag, boolean isEnabled)
	{
		// Chains to the tag constructor first so the null check and truncation still apply, then
		// overrides the default flag.
		this(tag);
		_isEnabled = isEnabled;
	}

	public boolean isEnabled()
	{
		return _isEnabled;
	}

	public String getTag()
	{
		return _tag;
	}
}
