/*
 * Scaling modes, each tied to a lowercase name; fromString compares case-sensitively and throws
 * IllegalArgumentException for null or unknown text.
 */
package com.adobe.symp15.foliomodel;

public enum ScalingBehavior {
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");

	private String _name;
	private ScalingBehavior(String name) {
		_name = name;
	}

	@Override public String toString() { return _name; }

	public static ScalingBehavior fromString(CharSequence scalingBehavior) {
		if(scalingBehavior != null) {
			for(ScalingBehavior sb : ScalingBehavior.values()) {
				// Calling contentEquals on the enum's name lets a StringBuilder or any other
				// CharSequence match without first converting it to a String.
				if(sb.toString().contentEquals(scalingBehavior)) {
					return sb;
				}
			}
		}

		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
