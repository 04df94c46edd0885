package com.adobe.symp15.foliomodel.parser;

// Content, thumbnail and scrubber renditions of a content stack asset
class ContentStackAsset {
	/**
	 * Any rendition may be null if it was not set.
	 */
	public AssetRendition content;
	public AssetRendition thumbnail;
	public AssetRendition scrubber;
}
