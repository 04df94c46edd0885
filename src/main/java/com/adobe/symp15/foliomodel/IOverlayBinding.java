/*
 * Marker interface with no members, implemented by MatchOverlayBinding and OnEventOverlayBinding.
 */
package com.adobe.symp15.foliomodel;

public interface IOverlayBinding { }
