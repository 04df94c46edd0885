/*
 * Action with no fields beyond the target and loop count it inherits.
 */
package com.adobe.symp15.foliomodel;

public final class PauseOverlayAction extends OverlayAction { }
