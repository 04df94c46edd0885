/*
 * Link overlay data: target Uri, its description, flags for confirming navigation and opening in
 * the app (both off by default), and up/down state asset Uris.
 */
package com.adobe.symp15.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
	public Uri uri;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;
	public String uriDescription;
	
	// Content URI for up/down state assets.
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	
	public HyperlinkOverlay(String id) { super(id); }
}
