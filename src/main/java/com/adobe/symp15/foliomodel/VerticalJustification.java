package com.adobe.symp15.foliomodel;

/**
 * Types of vertical justification available for an overlay. Used mostly for buttons.
 */
public enum VerticalJustification {
	/**
	 * Vertical alignment at top.
	 */
	TOP("top"),
	
	/**
	 * Vertical alignment at bottom.
	 */
	BOTTOM("bottom"),
	
	/**
	 * Vertical alignment at center.
	 */
	CENTER("center");
	
	private String _name;
	
	private VerticalJustification(String name){
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Returns the VerticalJustification that corresponds to the name parameter
	 * 
	 * @param name name must be a non-null string whose value is "top", "bottom" or "center"
	 */
	public static VerticalJustification fromString(CharSequence name) {
		if (name != null) {
			for (VerticalJustification justification : VerticalJustification.values()) {
				// contentEquals lets any CharSequence, such as a StringBuilder or XML text buffer,
				// be compared without first converting it to a String.
				if (justification.toString().contentEquals(name)) {
					return justification;
				}
			}
		}
		// Reached on null as well as on any non-matching name, so callers get
		// IllegalArgumentException rather than null. Matching is case-sensitive: "Top" is
		// rejected.
		throw new IllegalArgumentException("Unknown justification value");
	}
}
