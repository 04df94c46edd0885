/*
 * Tile description whose index, content asset, bounds, and browse and scrubber thumbnails are
 * fixed by final references at construction. The overlays list starts empty and is the part meant
 * to be filled afterwards.
 */
package com.adobe.symp15.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public final int index;
	public final Asset content;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;
	public final List<Overlay> overlays = new ArrayList<Overlay>();

	public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
