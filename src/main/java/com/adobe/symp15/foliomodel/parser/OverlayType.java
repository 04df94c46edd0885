/*
 * Lists the overlay kinds with their type strings and maps a string back to its constant.
 */
package com.adobe.symp15.foliomodel.parser;

public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	/**
	 * This string contains a space, so only "scrollable frame" matches it.
	 */
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");
	
	private String _name;
	
	private OverlayType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Case-sensitive exact match, so "video" gives VIDEO but "Video" throws; null also throws
	 * IllegalArgumentException.
	 */
	public static OverlayType fromString(String name) {
		if (name != null) {
			for(OverlayType type : OverlayType.values()) {
				if(name.equals(type.toString())) {
					return type;
				}
			}
		}
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
