/*
 * One overlay asset's id, source, type (raster unless set), size, tag and orientation flag.
 */
package com.adobe.symp15.foliomodel.parser;

import com.adobe.symp15.foliomodel.Dimension;

class OverlayAsset {
	public String id;
	public String source;
	public AssetType type = AssetType.RASTER;
	public Dimension size;
	public String tag;
	public boolean isLandscape;
}
