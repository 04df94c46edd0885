/*
 * Panorama overlay with view limits, initial rotation, field-of-view settings (55 initially, range
 * 0 to 100), and six-slot asset arrays for each orientation.
 */
package com.adobe.symp15.foliomodel;

public class PanoramaOverlay extends Overlay {
	public float upLimit = 0;
	public float downLimit = 0;
	public float leftLimit = 0;
	public float rightLimit = 0;
	public float rotX = 0;
	public float rotY = 0;
	public float initialFieldOfView = 55;
	public float minFieldOfView = 0;
	public float maxFieldOfView = 100;
	public boolean useRectilinearFieldOfView = false;
	/**
	 * Six slots, all null until filled.
	 */
	public Asset[] portraitAssets = new Asset[6];
	public Asset[] landscapeAssets = new Asset[6];
	
	public PanoramaOverlay(String id) { super(id); }
}
