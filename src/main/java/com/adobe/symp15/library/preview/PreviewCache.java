package com.adobe.symp15.library.preview;

import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Folio;

import java.util.Collection;

/**
 * A PreviewProvider that also stores previews and can be limited to a set of folios.
 */
public interface PreviewCache extends PreviewProvider
{
	/**
	 * Register a Bitmap to be associated with the folio, orientation, and size described by the descriptor.
	 * 
	 * @param preview
	 *            The preview to cache.
	 * @param descriptor
	 *            describes the preview.
	 * @return Whether or not the preview was cached successfully.
	 */
	boolean cachePreview(final RefCountedBitmap preview, final PreviewDescriptor descriptor);

	/**
	 * Return whether or not the given PreviewDescriptor is cached or not.
	 * 
	 * @param descriptor
	 *            The PreviewDescriptor for which to query.
	 * @return Whether or not it is cached.
	 */
	boolean isCached(final PreviewDescriptor descriptor);

	/**
	 * Trims the cache to contain only the given foliosToKeep.
	 * 
	 * @param foliosToKeep
	 *            The Folios for which to keep the cache entries.
	 * @throws InterruptedException
	 *             if this thread is interrupted, either before or during the activity.
	 */
	void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException;
}
