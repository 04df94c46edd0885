/*
 * Overlay base owning a final, initially empty, mutable list of bindings.
 */
package com.adobe.symp15.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
	public final List<IOverlayBinding> bindings;

	public BindableOverlay(String id) {
		super(id);
		bindings = new ArrayList<IOverlayBinding>();
	}
}
