/*
 * Base for assets, pairing a Uri with an optional Dimension size.
 */
package com.adobe.symp15.foliomodel;

import android.net.Uri;

public abstract class Asset {
	public Uri uri;
	public Dimension size;
	
	public Asset(Uri uri, Dimension size) {
		// Checked only when assertions are enabled; otherwise a null uri is stored as given.
		assert(uri != null);
		this.uri = uri;
		this.size = size;
	}
}
