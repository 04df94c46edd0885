/*
 * Keeps preview bitmaps in memory, grouped by folio id, with each entry matched on orientation,
 * width, height and the folio's preview version for that orientation. cachePreview retains a
 * bitmap only when it adds a new entry, and trimCache releases the bitmaps of every folio not
 * kept, so the cache holds exactly one reference per stored entry. Every method locks the
 * instance, so the map and its lists are only read or changed under that lock.
 */
package com.adobe.symp15.library.preview;

import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MemoryPreviewCache implements PreviewCache
{
	/**
	 * A folio id gets a list on its first cachePreview and loses it as a whole when trimmed; no
	 * single entry is ever removed.
	 */
	private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries;

	private static class CacheEntry
	{
		public final RefCountedBitmap bitmapRefCounter;
		public final Orientation orientation;
		public final int width;
		public final int height;
		/**
		 * Preview version of the folio at caching time; once the folio reports a new version,
		 * older entries stop matching lookups but stay held until the folio is trimmed.
		 */
		public final int version;

		CacheEntry(final RefCountedBitmap bitmapRefCounter, final Orientation orientation, int width, int height, int version)
		{
			this.bitmapRefCounter = bitmapRefCounter;
			this.orientation = orientation;
			this.width = width;
			this.height = height;
			this.version = version;
		}
	}

	public MemoryPreviewCache()
	{
		_folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
	}

	@Override
	public synchronized RefCountedBitmap getPreview(final PreviewDescriptor descriptor)
	{
		Folio folio = descriptor.folio;
		Orientation orientation = descriptor.orientation;
		int width = descriptor.dimensions.width;
		int height = descriptor.dimensions.height;
		// PORTRAIT uses the portrait version; any other orientation uses the landscape version.
		int version = (descriptor.orientation == Orientation.PORTRAIT) ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio
				.getLandscapePreviewVersion();
		List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());
		if (cacheEntries != null)
		{
			for (CacheEntry entry : cacheEntries)
			{
				// All four fields must match: an entry stored at width 300 does not answer a
				// request at width 320 for the same folio and orientation.
				if (entry.width == width && entry.height == height && entry.orientation == orientation && entry.version == version)
				{
					// Returned without a retain; the cache keeps its own reference.
					return entry.bitmapRefCounter;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized boolean cachePreview(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor)
	{
		boolean contains = false;

		Folio folio = descriptor.folio;
		Orientation orientation = descriptor.orientation;
		int width = descriptor.dimensions.width;
		int height = descriptor.dimensions.height;
		int version = (descriptor.orientation == Orientation.PORTRAIT) ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio
				.getLandscapePreviewVersion();
		String folioId = folio.getId();
		List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folioId);

		if (cacheEntries != null)
		{
			for (CacheEntry entry : cacheEntries)
			{
				// Same match rule as getPreview, so a duplicate descriptor is detected here.
				if (height == entry.height && width == entry.width && orientation == entry.orientation && version == entry.version)
				{
					contains = true;
					break;
				}
			}
		}
		else
		{
			cacheEntries = new ArrayList<MemoryPreviewCache.CacheEntry>(2);
			// The new list goes into the map before the entry is added, so the add below always
			// lands in a mapped list.
			_folioIdToCacheEntries.put(folioId, cacheEntries);
		}

		if (!contains)
		{
			// The cache takes its own reference, balanced by the release in
			// uncachePreviewsByFolioId; for a duplicate, nothing is retained or stored.
			bitmap.retain();
			cacheEntries.add(new CacheEntry(bitmap, orientation, width, height, version));
		}
		// Reports true whether the bitmap was added or an equal entry already existed.
		return true;
	}

	@Override
	public synchronized boolean isCached(PreviewDescriptor descriptor)
	{
		// Reentrant lock: calling getPreview under the same monitor does not block.
		return getPreview(descriptor) != null;
	}

	@Override
	public synchronized void trimCache(Collection<Folio> folios)
	{
		// With an empty collection nothing is kept, so every cached folio is trimmed.
		Set<String> keepIds = new HashSet<String>(folios.size());
		for (Folio folio : folios)
		{
			keepIds.add(folio.getId());
		}

		// Ids are collected first because removing map keys while iterating keySet would throw
		// ConcurrentModificationException.
		List<String> trimIds = new ArrayList<String>();
		for (String cacheId : _folioIdToCacheEntries.keySet())
		{
			if (!keepIds.contains(cacheId))
			{
				trimIds.add(cacheId);
			}
		}

		for (String id : trimIds)
		{
			uncachePreviewsByFolioId(id);
		}
	}

	private synchronized void uncachePreviewsByFolioId(final String folioId)
	{
		List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(folioId);
		if (cacheEntries != null)
		{
			for (CacheEntry entry : cacheEntries)
			{
				// Drops the one reference the cache took in cachePreview.
				entry.bitmapRefCounter.release();
			}
		}
	}
}
