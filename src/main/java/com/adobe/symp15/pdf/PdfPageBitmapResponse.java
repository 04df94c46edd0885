/*
 * Result of a page render: status, page number, the bitmap and its crop box, with -1 and null as
 * unset defaults.
 */
package com.adobe.symp15.pdf;

import android.graphics.Rect;

import com.adobe.symp15.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
    public int   status = -1;
    public int   pageNum = -1;
    public RefCountedPdfBitmap  refPdfBitmap = null;
    public Rect                 cropBox = null;
}
