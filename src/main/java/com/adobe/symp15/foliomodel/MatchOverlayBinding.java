/*
 * Binding made of strings: a target and attribute compared against a value, and an attribute set
 * to one of two values by the outcome.
 */
package com.adobe.symp15.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {
	public String target;
	public String attributeToMatch;
	public String valueToMatch;
	public String attributeToSet;
	public String valueToSetIfMatch;
	public String valueToSetIfNoMatch;
}
