package com.adobe.symp15.foliomodel;

import android.net.Uri;

/**
 * One page of a PDF. pageIndex selects the page, counting from 1; 0 also means the first.
 */
public class PdfAsset extends Asset {
	public int pageIndex = 0;

	public PdfAsset(Uri uri, int pageIndex, Dimension size) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
}
