/*
 * Hands out preview bitmaps for folios and can also keep them in a memory cache and a disk cache.
 * A caller gets a RequestFuture from getPreviewFuture and passes it to submit, which attaches it
 * to the single RequestFulfiller kept for each descriptor in a concurrent map, so concurrent
 * requests for one preview share one load. When a fulfiller finishes, a handler drops it from the
 * map and, if the result fits the configured width and its folio is listed, copies it into that
 * cache on the executor. The setters, guarded by this object's lock, rebuild the memory and disk
 * prefetchers.
 */
package com.adobe.symp15.library.preview;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped as a singleton, so every user of the graph shares one descriptor map, one pair of caches
 * and one pair of prefetchers.
 */
@Singleton
public class FolioPreviewProvider {
    /**
     * Folios whose finished previews are copied into each cache; both stay null until their setter
     * is first called, and every reader checks for that.
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;

    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;

    /**
     * Widths a descriptor must match to be cached; 0 means unset, and a prefetcher starts only
     * when at least one of them is positive.
     */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    private Orientation _highPriorityOrientation = null;

    /**
     * Future the caller waits on; it completes when a fulfiller calls setFinalResult rather than
     * by being run on an executor, and its done signal fires on both success and cancellation.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(RequestCallable callable, PreviewDescriptor previewDescriptor, PreviewLoadPriority priority, SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = previewDescriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * Stores the bitmap in the callable, then run() invokes call(), which returns that bitmap
         * as the future's value; if the future was already cancelled, run() does nothing. The
         * callable reference is cleared afterwards, so this must be called only once.
         */
        public void setFinalResult(RefCountedBitmap result) {
            _callable.setFinalResult(result);
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        /**
         * FutureTask calls done() once after completion or cancellation; dispatching here is what
         * lets the cleanup handler that submit attaches detach cancelled futures.
         */
        @Override
        protected void done() {
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * call() only returns what setFinalResult stored, so running the future before that completes
     * it with null.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception {
            /* Following operations for _refCountedBitmap do not require locking as long as they are consistent and use volatile */
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap bitmap) {
            _refCountedBitmap = bitmap;
        }
    }

    /**
     * One fulfiller per descriptor: submit adds entries with putIfAbsent, and the done handler
     * removes an entry only while it still points at the finishing fulfiller.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    /**
     * Runs when a fulfiller finishes. It unsubscribes itself and uses the two-argument remove, so
     * a newer fulfiller already stored for the same descriptor stays in the map. A null bitmap
     * stops here and nothing is cached.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
        @Override
        public void onDispatch(final RequestFulfiller.Result result) {
            final RequestFulfiller fulfiller = result.fulfiller;
            final PreviewDescriptor descriptor = fulfiller.getDescriptor();

            fulfiller.getDoneSignal().remove(this);
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);

            RefCountedBitmap output = result.previewBitmap;
            if (output == null) {
                return;
            }

            // The extra retain keeps the bitmap alive while caching tasks are scheduled; each task
            // takes its own reference, so the release below drops only this one.
            output.retain();
            synchronized (FolioPreviewProvider.this) {
                // Example: a portrait descriptor 768 wide passes while _portraitWidth is 768; if
                // the portrait width was changed to 1024 while the load ran, the result is not
                // cached.
                if (descriptorMatchesCurrentConfiguration(descriptor)) {
                    if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
                        cacheInBackgroundThread(output, descriptor, _memoryCache);
                    }
                    if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                        cacheInBackgroundThread(output, descriptor, _diskCache);
                    }
                }
            }
            output.release();
        }
    };

    /**
     * Fires when a submitted future completes; for a cancelled one it asks the descriptor's
     * current fulfiller to drop it. If no fulfiller is mapped any more, there is nothing to
     * detach.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(final RequestFuture requestFuture) {
            if (requestFuture.isCancelled()) {
                final RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(requestFuture.getDescriptor());
                if (fulfiller != null) {
                    fulfiller.removeRequestFuture(requestFuture);
                }
            }
        }
    };

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;


    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory factory, SignalFactory signalFactory, BackgroundExecutor executor) {
        _dependencyFactory = factory;
        _signalFactory = signalFactory;
        _executor = executor;

        _memoryCache = factory.createMemoryCache();
        _diskCache = factory.createDiskCache();
        _remoteProvider = factory.createRemotePreviewProvider();

        // Remote and disk loads queue on separate schedulers; both run on the shared executor with
        // preemption allowed.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * Only builds the future; nothing loads until it is passed to submit.
     */
    public RequestFuture getPreviewFuture (PreviewDescriptor descriptor, PreviewLoadPriority priority) {
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    /**
     * The cleanup handler is subscribed first so a cancellation at any later point is seen. The
     * loop then finds or creates the fulfiller for the descriptor and retries until one accepts
     * the future.
     */
    public void submit(RequestFuture future) {
        future.getDoneSignal().add(_requestFutureCleanupHandler);
        PreviewDescriptor descriptor = future.getDescriptor();

        boolean future_added = false;
        RequestFulfiller fulfiller = null;
        while (!future_added) {
            while(fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller == null) {
                    fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache,
                            _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                    // The done handler is attached before the fulfiller is published in the map,
                    // so no other thread can find it without the handler in place. If putIfAbsent
                    // returns an existing fulfiller, another thread won: this one is discarded and
                    // the inner loop reads the map again.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    RequestFulfiller current_fulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
                    if (current_fulfiller != null) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since" +
                                " current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(), descriptor, System.identityHashCode(current_fulfiller));
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                }
            }

            // Returns false when the fulfiller has already finished; the fulfiller is then set to
            // null so the inner loop looks up or creates another one.
            future_added = fulfiller.addRequestFuture(future);

            if (!future_added) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                fulfiller = null;
            } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
            }
        }
    }

    /**
     * Always restarts both prefetchers, even when the orientation is unchanged.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation highPriorityOrientation) {
        _highPriorityOrientation = highPriorityOrientation;
        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int portraitWidth) {
        // Resets when the width changes, and also whenever the stored width is still 0: calling
        // with 0 twice restarts the prefetchers both times, while calling with 768 twice restarts
        // them once.
        if (_portraitWidth == 0 || _portraitWidth != portraitWidth) {
            _portraitWidth = portraitWidth;
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> foliosToCacheInMemory) {
        // The caller's list is wrapped, not copied, and only the memory prefetcher is restarted.
        this._foliosToCacheInMemory = Collections.synchronizedList(foliosToCacheInMemory);
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> foliosToCacheOnDisk) {
        this._foliosToCacheOnDisk = Collections.synchronizedList(foliosToCacheOnDisk);
        resetDiskPrefetcher();
    }

    /**
     * Empties the memory list and cancels both prefetchers but keeps the disk list, so finished
     * loads for disk folios are still written to disk. The memory cache is then trimmed against
     * the empty list.
     */
    public synchronized void stopCachingAndClearMemoryCache() {
        this._foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }
        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Cancels the old prefetcher, then starts a new one only if an orientation is set, the memory
     * list is non-empty and at least one width is positive; after an empty list is set, none runs.
     */
    private synchronized void resetMemoryPrefetcher() {
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }
        if (_highPriorityOrientation != null &&
                _foliosToCacheInMemory != null &&
                !_foliosToCacheInMemory.isEmpty() &&
                (_portraitWidth > 0 || _landscapeWidth > 0)) {

            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache,
                    FolioPreviewProvider.this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheInMemory,
                    _highPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    /**
     * Same rule as the memory prefetcher, applied to the disk list and the disk cache, with disk
     * pre-cache priorities.
     */
    private synchronized void resetDiskPrefetcher() {
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        if (_highPriorityOrientation != null &&
                _foliosToCacheOnDisk != null &&
                !_foliosToCacheOnDisk.isEmpty() &&
                (_portraitWidth > 0 || _landscapeWidth > 0)) {

            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache,
                    FolioPreviewProvider.this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheOnDisk,
                    _highPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * && binds tighter than ||, so this reads as portrait with a matching portrait width, or
     * landscape with a matching landscape width.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
        return descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth ||
                descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth;
    }

    /**
     * Retains before scheduling and releases in done(), which FutureTask calls whether
     * cachePreview returns, throws or the task is cancelled, so each scheduled copy holds exactly
     * one reference.
     */
    private synchronized void cacheInBackgroundThread(final RefCountedBitmap originalBitmap, final PreviewDescriptor descriptor, final PreviewCache cache) {
        originalBitmap.retain();
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                cache.cachePreview(originalBitmap, descriptor);
                return null;
            }
        }) {
            @Override
            protected void done() {
                originalBitmap.release();
            }
        };
        _executor.execute(task);
    }
}
