/*
 * A RectF that also carries the word's text in w, starting empty.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

public class TextWord extends RectF {
	public String w;

	public TextWord() {
		w = new String();
	}
}
