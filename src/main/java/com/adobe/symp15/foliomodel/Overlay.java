/*
 * Base for overlays: an id set at construction, per-orientation bounds, and an automation content
 * description.
 */
package com.adobe.symp15.foliomodel;

import android.graphics.Rect;

public abstract class Overlay {
	public String id;
	public Rect portraitBounds;
	public Rect landscapeBounds;
	public String contentDescriptionForAutomation;

	protected Overlay(String id) {
		this.id = id;
	}
}
