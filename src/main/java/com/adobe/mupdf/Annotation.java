/*
 * A RectF subtype with no additions, so an annotation is only its bounds.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

public class Annotation extends RectF {
}
