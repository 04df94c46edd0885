package com.adobe.symp15.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Defines the priority for a single preview load. Composed of two parts: a reason for priority and a tiebreaker. Orders priority
 * reasons by IN_VIEW first, then MEMORY_PRE_CACHE, then DISK_PRE_CACHE. Priorities with the same reason are ordered by creation time,
 * so the older one comes first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority>
{
	/**
	 * Shared by every generator, so tiebreakers are unique across all reasons and threads.
	 */
	private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

	public static enum LoadReason
	{
		/**
		 * Declaration order sets priority: an earlier constant sorts first.
		 */
		IN_VIEW,
		MEMORY_PRE_CACHE,
		DISK_PRE_CACHE
	};

	private final LoadReason _reason;
	private final Long _tiebreaker;

	@Override
	public int compareTo(final PreviewLoadPriority other)
	{
		if (other == null)
		{
			throw new IllegalArgumentException("Cannot compare to null.");
		}
		int compare = _reason.compareTo(other._reason);
		if (compare == 0)
		{
			// Break this tie by creation order.
			compare = _tiebreaker.compareTo(other._tiebreaker);
		}
		return compare;
	}
	
	@Override
	public String toString()
	{
		return _reason.toString() + ", " + _tiebreaker.toString();
	}

	PreviewLoadPriority(final LoadReason reason, final Long tiebreaker)
	{
		_reason = reason;
		_tiebreaker = tiebreaker;
	}

	private static Long getLowestPriorityTiebreaker()
	{
		return _lowestPriorityTieBreaker.incrementAndGet();
	}

	public static class PreviewLoadPriorityGenerator
	{
		private final LoadReason _reason;

		/**
		 * Ensures that priorities for the same reason (i.e. all in-view priorities) get unique tiebreakers. Is thread-safe.
		 * 
		 * @param reason
		 *            The LoadReason for which this object generates PreviewLoadPriorities.
		 */
		public PreviewLoadPriorityGenerator(final LoadReason reason)
		{
			_reason = reason;
		}

		/**
		 * Every call draws a fresh value from the shared counter, so two priorities never tie
		 * completely.
		 */
		public synchronized PreviewLoadPriority getNext()
		{
			return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
		}
	}
}
