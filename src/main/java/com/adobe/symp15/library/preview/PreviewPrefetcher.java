/*
 * Trims the cache to the given folios, then walks every folio in the first orientation and
 * afterwards in the other, loading each preview the cache lacks and storing it. Each step runs as
 * a task on the background executor or the preview provider and schedules the next from its
 * completion: trim, find the next uncached descriptor, load it, cache it, find again. The chain is
 * linear, so one step runs at a time, and the iterator, current orientation and switch flag it
 * shares are guarded by the instance lock. Each way the chain ends dispatches the done signal, and
 * cancel only sets a flag read at the next scheduling step.
 */
package com.adobe.symp15.library.preview;

import android.os.Process;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An asynchronous task that caches previews from a FolioPreviewProvider into a PreviewCache. Caching starts at the orientation specified on construction
 * and then prefetches the other orientation. Completion is reported on the done signal.
 */
class PreviewPrefetcher {
	// handles a finished preview load: caches the result, then moves on to the next preview.
	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(FolioPreviewProvider.RequestFuture signaller) {
			// The handler detaches itself, so a later dispatch of the same future's signal does
			// not reach it again.
			signaller.getDoneSignal().remove(this);
			if (!signaller.isCancelled()) {
				{
					RefCountedBitmap gottenPreview;
					try {
						gottenPreview = signaller.get();
					} catch (InterruptedException e) {
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", signaller.getDescriptor());
						// A failed or interrupted load is treated as no preview: the chain skips
						// this folio and continues instead of stopping.
						gottenPreview = null;
					} catch (ExecutionException e) {
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", signaller.getDescriptor());
						gottenPreview = null;
					}
					if (gottenPreview == null) {
						scheduleGetNextPreviewTask();
					} else {
						scheduleCacheTask(gottenPreview, signaller.getDescriptor());
					}
				}
			} else {
				// A cancelled load ends the whole chain.
				_doneSignal.dispatch(null);
			}
		}
	};

	private final PreviewCache _cache;
	private final FolioPreviewProvider _previewProvider;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	private final int _portraitWidth;
	private final int _landscapeWidth;

	// all folios for which to get the selected orientation
	private final Collection<Folio> _foliosToCache;

	// while true, the other orientation still has to be fetched once the current one is done.
	private boolean _shouldCacheOtherOrientation;

	// iterates the folios for the current orientation.
	private Iterator<Folio> _folioIterator;
	/**
	 * Orientation being walked; flips at most once, in switchToOtherOrientation.
	 */
	private Orientation _currentOrientationToFetch;

	// dispatched when prefetching stops.
	private final SignalFactory.SignalImpl<Void> _doneSignal;

	/**
	 * Volatile because cancel() sets it without the lock while scheduling methods on other threads
	 * read it.
	 */
	private volatile boolean _cancelled = false;

	// used to schedule tasks
	BackgroundExecutor _executor;

	PreviewPrefetcher(final PreviewCache cache, final FolioPreviewProvider previewProvider, final PreviewLoadPriority.PreviewLoadPriorityGenerator priority,
			final int portraitWidth, final int landscapeWidth, final List<Folio> folioToCache, final Orientation firstOrientation,
			final SignalFactory signalFactory, final BackgroundExecutor executor) {
		_cache = cache;
		_previewProvider = previewProvider;
		_loadPriorityGenerator = priority;
		_portraitWidth = portraitWidth;
		_landscapeWidth = landscapeWidth;
		// The list is stored as given and iterated twice, once per orientation.
		_foliosToCache = folioToCache;
		_currentOrientationToFetch = firstOrientation;
		_doneSignal = signalFactory.createSignal();
		_executor = executor;

		// Starts true so that exactly one switch to the other orientation is allowed.
		_shouldCacheOtherOrientation = true;
		_folioIterator = folioToCache.iterator();
	}

	public synchronized void start() {
		if (_cancelled) {
			throw new IllegalStateException("Cannot restart a stopped prefetcher!");
		}

		// trim the cache before prefetching.
		Callable<Void> trimCacheTask = new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				_cache.trimCache(_foliosToCache);
				return null;
			}
		};
		// done() runs when the trim task ends in any way, including when trimCache throws; only
		// cancellation stops the chain here.
		FutureTask<Void> trimCacheFuture = new FutureTask<Void>(trimCacheTask) {
			@Override
			protected void done() {
				super.done();
				if (!isCancelled()) {
					scheduleGetNextPreviewTask();
				} else {
					_doneSignal.dispatch(null);
				}
			}
		};
		_executor.execute(trimCacheFuture);
	}

	public void cancel() {
		_cancelled = true;
	}

	private synchronized boolean hasNextDescriptor() {
		// A width of 0 disables an orientation: with portrait width 0 and PORTRAIT first, the
		// first clause is false and only the landscape pass can still produce descriptors.
		return ((_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation &&
				(!_foliosToCache.isEmpty() && getOtherWidth() > 0)));
	}

	private synchronized PreviewDescriptor getNextDescriptor() {
		PreviewDescriptor next;
		if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
			// next folio in the current orientation.
			next = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
		} else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
			// at the end of this orientation, switch and start over with the other one.
			switchToOtherOrientation();
			// After the switch the flag is false, and the new iterator has items with a positive
			// width, so this recursion returns a descriptor after one level.
			next = getNextDescriptor();
		} else {
			next = null;
		}
		return next;
	}

	private synchronized void scheduleGetNextPreviewTask() {
		if (!_cancelled) {
			Callable<PreviewDescriptor> getNextPreviewTask = new Callable<PreviewDescriptor>() {
				@Override
				public PreviewDescriptor call() throws Exception {
					PreviewDescriptor nextNeedUncached = null;
					// Thread.interrupted() also clears the interrupt flag; an interrupted scan
					// returns null, which ends the chain with the done signal.
					while (hasNextDescriptor() && !Thread.interrupted()) {
						PreviewDescriptor next = getNextDescriptor();
						if (!_cache.isCached(next)) {
							nextNeedUncached = next;
							break;
						}
					}
					return nextNeedUncached;
				}
			};
			FutureTask<PreviewDescriptor> getNextPreviewFuture = new FutureTask<PreviewDescriptor>(getNextPreviewTask) {

				@Override
				protected void done() {
					super.done();
					// Done-handling runs under the prefetcher lock, like the other scheduling
					// steps.
					synchronized (PreviewPrefetcher.this) {
						if (!isCancelled()) {
							PreviewDescriptor nextNeedUncached = null;
							try {
								// get() yields null once every remaining descriptor is cached,
								// which ends the chain below.
								nextNeedUncached = get();
							} catch (Exception e) {
								// catch all errors, we want to guarantee a future message on _doneSignal.
								DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
							}
							if (nextNeedUncached != null) {
								scheduleLoadTask(nextNeedUncached);
							} else {
								_doneSignal.dispatch(null);
							}
						} else {
							_doneSignal.dispatch(null);
						}
					}
				}
			};
			_executor.execute(getNextPreviewFuture);
		} else {
			_doneSignal.dispatch(null);
		}
	}

	private synchronized void scheduleLoadTask(final PreviewDescriptor descriptor) {
		if (!_cancelled) {
			// Each load gets a fresh priority from the generator, so among loads with the same
			// reason, earlier ones get smaller tiebreakers and sort first.
			FolioPreviewProvider.RequestFuture loadPreviewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
			// The handler is registered before submit, so it is in place before the load can
			// complete.
			loadPreviewFuture.getDoneSignal().add(_loadDoneHandler);

			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", Process.myTid(), descriptor);
			_previewProvider.submit(loadPreviewFuture);
		} else {
			_doneSignal.dispatch(null);
		}
	}

	private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
		if (!_cancelled) {
			// Keeps the bitmap alive until the cache task ends; cachePreview takes its own
			// reference if it stores it.
			bitmap.retain();
			Callable<Void> cacheTask = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					_cache.cachePreview(bitmap, descriptor);
					return null;
				}
			};
			FutureTask<Void> putInCacheFuture = new FutureTask<Void>(cacheTask) {
				@Override
				protected void done() {
					super.done();
					// Released on success, failure or cancellation, balancing the retain above.
					bitmap.release();
					if (!isCancelled()) {
						scheduleGetNextPreviewTask();
					} else {
						_doneSignal.dispatch(null);
					}
				}
			};
			_executor.execute(putInCacheFuture);
		} else {
			_doneSignal.dispatch(null);
		}
	}

	private int getCurrentWidth() {
		// PORTRAIT maps to the portrait width; any other orientation maps to the landscape width.
		return (_currentOrientationToFetch == Orientation.PORTRAIT) ? _portraitWidth : _landscapeWidth;
	}

	private int getOtherWidth() {
		return (_currentOrientationToFetch == Orientation.PORTRAIT) ? _landscapeWidth : _portraitWidth;
	}

	private void switchToOtherOrientation() {
		if (!_shouldCacheOtherOrientation) {
			throw new IllegalStateException("Should not cache other orientation!");
		}

		_currentOrientationToFetch = (_currentOrientationToFetch == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		// A fresh iterator restarts from the first folio for the new orientation.
		_folioIterator = _foliosToCache.iterator();
		// Clearing the flag means a second switch would throw above.
		_shouldCacheOtherOrientation = false;
	}
}
