/*
 * Asset subtype for HTML content, adding nothing to uri and size.
 */
package com.adobe.symp15.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

	public HtmlAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
}
