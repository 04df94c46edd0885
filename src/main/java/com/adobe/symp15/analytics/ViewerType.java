/*
 * Distinguishes development and distribution viewers; toString returns the capitalised label.
 */
package com.adobe.symp15.analytics;

public enum ViewerType {
	
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution");
	
	String _type;
	
	ViewerType(String type) {
		_type = type;
	}
	
	@Override
	public String toString() {
		return _type;
	}

}
