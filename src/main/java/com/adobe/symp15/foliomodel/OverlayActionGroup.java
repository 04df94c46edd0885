/*
 * Action group holding a list of actions, which may include nested groups, typed SEQUENCE or
 * PARALLEL. Type.fromString matches the lowercase names exactly and case-sensitively, and throws
 * for null or unknown text.
 */
package com.adobe.symp15.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
	public static enum Type {
		SEQUENCE("sequence"), PARALLEL("parallel");

		private String _name;
		private Type(String name) { _name = name; }
		@Override public String toString() { return _name; }
		public static Type fromString(String type) {
			if(type != null) {
				for(Type atype : Type.values()) {
					if(type.equals(atype.toString())) {
						return atype;
					}
				}
			}
			throw new IllegalArgumentException("Unknown group type");
		}
	}

	public Type type;
	/**
	 * Left null until assigned; the constructor sets only the type.
	 */
	public List<BaseOverlayAction> actions;

	public OverlayActionGroup(Type type) {
		this.type = type;
	}
}
