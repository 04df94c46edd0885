/*
 * Slideshow action with a 2000 ms default delay, direction, toggle and stop-at-end flags, and zero
 * transition time.
 */
package com.adobe.symp15.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
