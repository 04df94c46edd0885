/*
 * Layout directions; fromString matches case-insensitively, so "Vertical" yields VERTICAL, while
 * null or unknown text throws IllegalArgumentException.
 */
package com.adobe.symp15.foliomodel;

public enum LayoutType {
	VERTICAL("vertical"), HORIZONTAL("horizontal");

	private String _name;
	private LayoutType(String name) {
		_name = name;
	}
	@Override public String toString() { return _name; }

	public static LayoutType fromString(String layout) {
		if(layout != null) {
			for(LayoutType lt : LayoutType.values()) {
				if(layout.equalsIgnoreCase(lt.toString())) {
					return lt;
				}
			}
		}

		throw new IllegalArgumentException("Unknown layout");
	}
}
