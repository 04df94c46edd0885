/*
 * Single action aimed at a named target, unlike an action group.
 */
package com.adobe.symp15.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {
	public String target;
}
