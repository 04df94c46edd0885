/*
 * Action holding the state name to apply to its target.
 */
package com.adobe.symp15.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {
	public String state;
}
