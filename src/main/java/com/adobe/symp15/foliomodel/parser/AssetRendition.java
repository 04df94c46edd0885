package com.adobe.symp15.foliomodel.parser;

import android.net.Uri;

import com.adobe.symp15.foliomodel.Dimension;

/*
 * Merely a class representing data extracted from a rendition tag
 */
class AssetRendition {
	/**
	 * Fields start null or false; whoever fills this in must set type, size and source.
	 */
	public AssetType type;
	public Dimension size;
	public Uri source;
	public boolean includesOverlays = false;
	public boolean paginated = false;
}
