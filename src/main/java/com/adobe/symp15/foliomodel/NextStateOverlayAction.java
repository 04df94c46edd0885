/*
 * Action whose direction flag is fixed by the constructor; stopAtEnd defaults to false.
 */
package com.adobe.symp15.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {
	public boolean isForwardDirection;
	public boolean stopAtEnd = false;

	public NextStateOverlayAction(boolean isForwardDirection) {
		this.isForwardDirection = isForwardDirection;
	}
}
