package com.adobe.reader;

/**
 * Page and zoom a document opens at; the native loader reads the fields directly.
 */
public class ARLastViewedPosition
{
	/**
	 * The native loader reads these fields by name and type, so renaming or retyping them breaks
	 * it.
	 */
	public int mPageNum;
	public double mZoomLevel;
}
