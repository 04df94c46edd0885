package com.adobe.symp15.content.overlays;

import com.adobe.symp15.foliomodel.Overlay;

/*
	Interface for a provider of data objects for overlays; an overlay controller can
    store and retrieve data for an overlay, in order to restore it between controller
    instances.
 */

public interface IOverlayDataStore
{
	public Object retrieveDataForOverlay(Overlay overlay);
	/**
	 * Data is kept per overlay, so a later controller instance can get it back through
	 * `retrieveDataForOverlay`.
	 */
	public void storeDataForOverlay(Overlay overlay, Object data);
}
