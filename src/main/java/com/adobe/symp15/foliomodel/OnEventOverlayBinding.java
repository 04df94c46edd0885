/*
 * Binding that links an event type to a target and a single action, which may itself be an
 * OverlayActionGroup. Type.fromString matches event names case-insensitively and throws
 * IllegalArgumentException for null or unknown text.
 */
package com.adobe.symp15.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
	public static enum Type {
		CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview");

		private String _name;
		private Type(String name) {
			_name = name;
		}
		@Override public String toString() { return _name; }

		public static Type fromString(String type) {
			if(type != null) {
				for(Type et : Type.values()) {
					if(type.equalsIgnoreCase(et.toString())) {
						return et;
					}
				}
			}

			throw new IllegalArgumentException("Unknown event type value");
		}
	}

	public Type type;
	public String target;
	public BaseOverlayAction action;

	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}
}
