/*
 * Root of single actions and action groups; loopCount defaults to one.
 */
package com.adobe.symp15.foliomodel;

public abstract class BaseOverlayAction {
	public int loopCount = 1;
}
