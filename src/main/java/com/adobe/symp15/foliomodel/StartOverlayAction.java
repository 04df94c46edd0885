/*
 * Action with a stop-at-end flag that defaults to false.
 */
package com.adobe.symp15.foliomodel;

public final class StartOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
}
