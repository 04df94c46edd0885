/*
 * Asset subtype for raster content, adding nothing to uri and size.
 */
package com.adobe.symp15.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {

	public RasterAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
}
