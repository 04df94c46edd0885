package com.adobe.symp15.foliomodel;

import android.net.Uri;

/**
 * A subclass of Overlay that maps to a webview overlay.
 */
public class WebviewOverlay extends Overlay {
	/**
	 * URI of the web-based asset to load.
	 */
	public Uri uri;

	/**
	 * Default is false.
	 */
	public boolean hasSoftBottom = false;

	/**
	 * Default is false.
	 */
	public boolean autoStart = false;

	/**
	 * Delay before automatically starting asset loading. Default is 0.
	 */
	public int autoStartDelay = 0;

	/**
	 * Default is false.
	 */
	public boolean useTransparentBackground = false;

	/**
	 * Whether user can interact with web asset. Default is true.
	 */
	public boolean userInteractionEnabled = true;

	/**
	 * Whether web asset should be scaled to fit view. Default is false.
	 */
	public boolean scaleContentToFit = false;

	/**
	 * Whether overlay content is trusted. Default is false.
	 */
	public boolean isTrustedContent = false;

	/**
	 * Constructs a WebviewOverlay with the given name
	 * @param name Name of the overlay.
	 */
	public WebviewOverlay(String name) {
		// The name is passed unchanged to Overlay; these fields keep their declared defaults until
		// set after construction, so isTrustedContent stays false unless assigned.
		super(name);
	}
}
