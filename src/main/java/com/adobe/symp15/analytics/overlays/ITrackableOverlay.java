/*
 * Exposes the OverlayTracker that reports an overlay's analytics events.
 */
package com.adobe.symp15.analytics.overlays;

public interface ITrackableOverlay {

	public OverlayTracker getTracker();

}
