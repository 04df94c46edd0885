package com.adobe.symp15.library.preview;

import com.adobe.symp15.image.RefCountedBitmap;

/**
 * Defines an object from which a PreviewDescriptor can be resolved to a Bitmap. Note: this is not thread safe by default and should be synchronized in
 * subclasses.
 */
interface PreviewProvider {
	/**
	 * Returns the Preview associated with the given PreviewDescriptor.
	 * 
	 * @param descriptor
	 *            contains information about the preview.
	 * @return The Bitmap for the given descriptor, or null if there was a problem. The caller should retain this.
	 * @throws InterruptedException
	 *             if this thread is interrupted, either before or during the activity.
	 */
	RefCountedBitmap getPreview(final PreviewDescriptor descriptor) throws InterruptedException;
}
