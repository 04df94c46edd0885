/*
 * Action naming a property and the string value to give it on its target.
 */
package com.adobe.symp15.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction {
	public String propertyName;
	public String propertyValue;
}
