/*
 * Bindable button overlay holding per-orientation state assets, with a state transition duration
 * that defaults to 500.
 */
package com.adobe.symp15.foliomodel;

public class ButtonOverlay extends BindableOverlay {
	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitDisabledAsset;
	public Asset landscapeNormalAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDisabledAsset;
	public int stateTransitionDuration = 500;

	public ButtonOverlay(String id) { super(id); }
}
