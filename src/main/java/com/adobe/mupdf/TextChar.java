/*
 * A RectF with no additions, so a character is just its bounds.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

public class TextChar extends RectF {
}
