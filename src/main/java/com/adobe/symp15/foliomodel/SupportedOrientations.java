package com.adobe.symp15.foliomodel;

/**
 * The tokens differ from the constant names: NONE is "never" and BOTH is "always".
 */
public enum SupportedOrientations {
	NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");

	private String _name;
	private SupportedOrientations(String name) {
		_name = name;
	}
	@Override public String toString() { return _name; }
	/**
	 * Case-insensitive match on the token, not on the constant name. Null or unknown input throws.
	 */
	public static SupportedOrientations fromString(String type) {
		if(type != null) {
			for(SupportedOrientations m : SupportedOrientations.values()) {
				if(type.equalsIgnoreCase(m.toString())) {
					return m;
				}
			}
		}

		throw new IllegalArgumentException("Unknown orientation");
	}

	/**
	 * Returns the orientations both inputs allow. A null input counts as NONE. For example, BOTH
	 * and PORTRAIT_ONLY give PORTRAIT_ONLY, and LANDSCAPE_ONLY and PORTRAIT_ONLY give NONE.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(
			SupportedOrientations o1, SupportedOrientations o2) {
		if(o1 == null || o1 == SupportedOrientations.NONE ||
		   o2 == null || o2 == SupportedOrientations.NONE) {
			// If either doesn't support any orientations at all
			return SupportedOrientations.NONE;
		} else if(o1 == SupportedOrientations.BOTH) {
			// Since o2 can't be none, we know it will be the lowest common denominator
			return o2;
		} else if(o2 == SupportedOrientations.BOTH) {
			// Since o1 can't be none, we know it will be the lowest common denominator
			return o1;
		} else {
			/* Since none of the values are SupportedOrientations.NONE, the only remaining options
			 * for them is LANDSCAPE_ONLY and PORTRAIT_ONLY. If they are equal then we support that
			 * orientation, and otherwise we know the values are different from one another, and we
			 * know they are both not BOTH, so one must be LANDSCAPE_ONLY and the other must be
			 * PORTRAIT_ONLY, therefore no orientation is common to both, and we support NONE.
			 */
			return o1 == o2 ? o1 : SupportedOrientations.NONE;
		}
	}
}
