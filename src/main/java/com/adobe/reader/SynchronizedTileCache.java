package com.adobe.reader;

import java.util.HashMap;

/**
 * The tile map of one PARTileCache, shared by the worker and the native render threads. The map
 * holds one reference on each tile; PARTileCache.removeTile releases it after removal.
 */
class SynchronizedTileCache extends HashMap<PARTileKey, PARTile>
{
	public SynchronizedTileCache(int initialCapacity, float loadFactor)
	{
		super(initialCapacity, loadFactor);
	}

	/**
	 * A reader (forSafeToRead) only gets a tile that is already there, or null. Otherwise a
	 * missing tile is made from one pool bitmap, the tile size PARTileCache.calculateTileWidth and
	 * calculateTileHeight report (the pool ignores the screen arguments), and kept.
	 */
	public synchronized PARTile getTile(PARTileKey key, boolean forSafeToRead)
	{
		// Lookup and insert happen under one lock, so two threads asking for the same missing key
		// get the same tile.
		PARTile tile = get(key);
		if (tile == null && !forSafeToRead) {
			ARBitmapPool pool = ARApp.getBitmapPool();
			tile = new PARTile(pool.getBitmapWidth(0, 0), pool.getBitmapHeight(0, 0), key);
			tile.addRef();
			put(key, tile);
		}
		return tile;
	}

	/**
	 * Only getTile and remove take the lock. Other inherited map methods must not run alongside
	 * them.
	 */
	@Override
	public synchronized PARTile remove(Object key)
	{
		return super.remove(key);
	}
}
