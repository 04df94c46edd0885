/*
 * Marker interface with no members, implemented by OnEventOverlayBinding and OverlayActionGroup.
 */
package com.adobe.symp15.foliomodel;

public interface IOverlayActionContainer { }
