/*
 * Names the asset kinds raster, pdf and web, and maps their strings back to constants.
 */
package com.adobe.symp15.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");

	private String _name;

	private AssetType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Matching ignores case, so "WEB" gives HTML; an unknown name throws IllegalArgumentException.
	 */
	static AssetType fromString(String name) {
		for(AssetType type : AssetType.values()) {
			if(name.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
