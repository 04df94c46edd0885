/*
 * Names where a tapped URL opens; toString gives each destination's text label.
 */
package com.adobe.symp15.analytics;

public enum UrlDestination {
	
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");
	
	private String _destination;
	
	UrlDestination(String destination) {
		_destination = destination;
	}
	
	@Override
	public String toString() {
		return _destination;
	}

}
