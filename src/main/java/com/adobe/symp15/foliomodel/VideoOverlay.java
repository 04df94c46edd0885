package com.adobe.symp15.foliomodel;

import android.net.Uri;

/**
 * A subclass of Overlay that maps to a video overlay.
 */
public class VideoOverlay extends Overlay {
	/**
	 * URI of the video asset to play.
	 */
	public Uri uri;

	/**
	 * Whether to play the video in context. Default is true.
	 */
	public boolean playInContext = true;

	/**
	 * Default is false.
	 */
	public boolean showControlsByDefault = false;

	/**
	 * Default is false.
	 */
	public boolean autoStart = false;

	/**
	 * Delay before automatically starting video playback. Default is 0.
	 */
	public int autoStartDelay = 0;

	/**
	 * Set to true to hide overlay when playback ends. Default is true.
	 */
	public boolean hideWhenFinishedPlaying = true;

	/**
	 * Whether playback can be paused.
	 */
	public boolean allowPause = true;

	/**
	 * Constructs an VideoOverlay with the given name
	 * @param name Name of the overlay.
	 */
	public VideoOverlay(String name) {
		// The name is passed unchanged to Overlay; these fields keep their declared defaults until
		// set after construction.
		super(name);
	}
}
