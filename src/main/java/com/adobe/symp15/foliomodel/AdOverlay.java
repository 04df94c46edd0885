/*
 * Data holder for an ad overlay; provider and slot name start empty, and the Linked collections
 * keep keywords and key/value pairs in insertion order.
 */
package com.adobe.symp15.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
	public String provider = "";
	public String slotName = "";
	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();
	public Map<String, String> keyValues = new LinkedHashMap<String, String>();
	
	public AdOverlay(String id) { super(id); }
}
