/*
 * Horizontal alignment values, each tied to a lowercase name that toString returns and fromString
 * matches against any CharSequence.
 */
package com.adobe.symp15.foliomodel;

public enum HorizontalJustification {
	LEFT("left"), RIGHT("right"), CENTER("center");

	private String _name;
	private HorizontalJustification(String name) {
		_name = name;
	}
	@Override public String toString() { return _name; }

	public static HorizontalJustification fromString(CharSequence justification) {
		if(justification != null) {
			for(HorizontalJustification hJust : HorizontalJustification.values()) {
				if(hJust.toString().contentEquals(justification)) {
					return hJust;
				}
			}
		}

		// Reached for null or unmatched text; "Left" fails because contentEquals compares
		// case-sensitively.
		throw new IllegalArgumentException("Unknown justification value");
	}
}
