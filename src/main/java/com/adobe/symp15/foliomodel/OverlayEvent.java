/*
 * Event description pairing a swipe type with a handler. Each is parsed from its exact camel-case
 * name by a case-sensitive fromString that throws IllegalArgumentException for null or unmatched
 * text. reverseDirection defaults to false.
 */
package com.adobe.symp15.foliomodel;

public class OverlayEvent {
	public static enum Type {
		VERTICAL_SWIPE("verticalSwipe"), HORIZONTAL_SWIPE("horizontalSwipe");

		private String _name;
		private Type(String name) {
			_name = name;
		}

		@Override public String toString() { return _name; }

		public static Type fromString(String type) {
			if(type != null) {
				for(Type ct : Type.values()) {
					// equals rather than equalsIgnoreCase, so "verticalswipe" is rejected and only
					// "verticalSwipe" matches.
					if(type.equals(ct.toString())) {
						return ct;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container event type");
		}
	}

	public static enum Handler {
		SCROLL("scroll"), CHANGE_STATE("changeState");

		private String _name;
		private Handler(String name) { _name = name; }
		@Override public String toString() { return _name; }
		public static Handler fromString(String handler) {
			if(handler != null) {
				for(Handler ceh : Handler.values()) {
					if(handler.equals(ceh.toString())) {
						return ceh;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container event handler");
		}
	}

	public Type type;
	public Handler handler;
	public boolean reverseDirection = false;
}
