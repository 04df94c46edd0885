package com.adobe.symp15.library.preview;

import android.os.Process;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one preview for every request future attached to it: from the memory cache at once, else
 * from the disk cache, else from the remote provider, each on its scheduler at the best priority
 * of the futures still waiting. Each future is completed once with the result (null when nothing
 * could be loaded); the done signal then carries the result. Futures that arrive while that goes
 * on get the same result; only once the done signal has been handled (FolioPreviewProvider drops
 * the fulfiller from its map then) does the fulfiller refuse new ones. When every future is gone,
 * the pending load is cancelled until a new one arrives.
 *
 * The bitmap a future completes with carries no reference of its own: a done handler that keeps
 * it must retain it right there, while the fulfiller still holds it.
 */
class RequestFulfiller
{
	/**
	 * What the done signal carries. The bitmap is held by the fulfiller during the dispatch only;
	 * handlers that keep it retain it.
	 */
	static class Result
	{
		RequestFulfiller fulfiller;
		RefCountedBitmap previewBitmap;
	}

	/**
	 * States go IDLE, DISK, REMOTE, COMPLETING, FINISHED. Removing the last future sends DISK or
	 * REMOTE back to IDLE.
	 */
	private static enum LoadState
	{
		/** No load pending: no future waiting yet, or all of them removed. */
		IDLE,
		/**
		 * The memory lookup or the disk task is pending.
		 */
		DISK,
		/**
		 * The disk cache missed; the remote task is pending.
		 */
		REMOTE,
		/** The result is being handed out; new futures get it at once. */
		COMPLETING,
		/**
		 * The done signal has been handled; addRequestFuture returns false.
		 */
		FINISHED
	}

	private final PreviewDescriptor _descriptor;
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskScheduler;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteScheduler;
	private final SignalFactory.SignalImpl<Result> _doneSignal;

	private final List<FolioPreviewProvider.RequestFuture> _futures = new ArrayList<FolioPreviewProvider.RequestFuture>();
	private LoadState _state = LoadState.IDLE;
	/** The result while COMPLETING, held by the fulfiller. */
	private RefCountedBitmap _result = null;

	RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache, PreviewProvider remoteProvider,
			PrioritizedTaskScheduler<PreviewLoadPriority> diskScheduler, PrioritizedTaskScheduler<PreviewLoadPriority> remoteScheduler,
			SignalFactory signalFactory)
	{
		_descriptor = descriptor;
		_memoryCache = memoryCache;
		_diskCache = diskCache;
		_remoteProvider = remoteProvider;
		_diskScheduler = diskScheduler;
		_remoteScheduler = remoteScheduler;
		_doneSignal = signalFactory.createSignal();
	}

	PreviewDescriptor getDescriptor()
	{
		return _descriptor;
	}

	Signal<Result> getDoneSignal()
	{
		return _doneSignal;
	}

	/**
	 * Attaches the future; false once the fulfiller has finished, and the caller needs a new one.
	 * The first future (or the first after all were removed) starts the load, with a look in the
	 * memory cache on the calling thread.
	 */
	boolean addRequestFuture(FolioPreviewProvider.RequestFuture future)
	{
		// Decided under the lock, but acted on outside it, so cache lookups and future handlers
		// never run holding it.
		boolean startLoad = false;
		boolean completeNow = false;
		RefCountedBitmap result = null;
		synchronized (this)
		{
			if (_state == LoadState.FINISHED)
			{
				return false;
			}
			if (_state == LoadState.COMPLETING)
			{
				completeNow = true;
				// Held for this future's handlers, as finish holds it for the others.
				result = _result;
				if (result != null)
				{
					result.retain();
				}
			}
			else
			{
				_futures.add(future);
				startLoad = _state == LoadState.IDLE;
				if (startLoad)
				{
					// Set before the memory lookup, so a future arriving meanwhile only
					// reschedules and does not start a second load.
					_state = LoadState.DISK;
				}
				else
				{
					// A newly added future may carry a better priority.
					reschedule();
				}
			}
		}

		if (completeNow)
		{
			future.setFinalResult(result);
			if (result != null)
			{
				// Released only after the future's handlers ran and could retain it.
				result.release();
			}
			return true;
		}

		if (startLoad)
		{
			RefCountedBitmap inMemory;
			try
			{
				inMemory = _memoryCache.getPreview(_descriptor);
			}
			catch (InterruptedException e)
			{
				// The memory cache does not wait; keep the interrupt for the caller and load as usual.
				Thread.currentThread().interrupt();
				inMemory = null;
			}
			if (inMemory != null)
			{
				// The memory cache hands out its own reference; this one is the fulfiller's.
				inMemory.retain();
				DpsLog.v(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Found in memory.", Process.myTid(), _descriptor);
				finish(inMemory);
			}
			else
			{
				synchronized (this)
				{
					// All futures may have been removed during the lookup (IDLE). Then no disk
					// task is scheduled.
					if (_state == LoadState.DISK)
					{
						reschedule();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Detaches a future that will not take a result (it was cancelled). Without futures left the
	 * pending load is cancelled; otherwise it goes on at the best remaining priority.
	 */
	void removeRequestFuture(FolioPreviewProvider.RequestFuture future)
	{
		synchronized (this)
		{
			// An unknown future, or one removed after the finish, changes nothing.
			if (!_futures.remove(future) || _state == LoadState.FINISHED)
			{
				return;
			}
			if (_futures.isEmpty())
			{
				// Only one of the tasks is pending, but cancelling both covers either step.
				_diskScheduler.cancel(_diskLoadTask);
				_remoteScheduler.cancel(_remoteLoadTask);
				// The next added future starts over with the memory lookup.
				_state = LoadState.IDLE;
			}
			else
			{
				reschedule();
			}
		}
	}

	/**
	 * (Re)schedules the task of the current step at the best priority of the waiting futures; a
	 * task already queued or running just takes the new priority. Called holding the lock.
	 */
	private void reschedule()
	{
		PreviewLoadPriority best = null;
		for (FolioPreviewProvider.RequestFuture future : _futures)
		{
			// The smallest priority by compareTo is the most urgent one.
			if (best == null || future.getPriority().compareTo(best) < 0)
			{
				best = future.getPriority();
			}
		}
		// Without futures nothing is scheduled.
		if (best == null)
		{
			return;
		}
		// COMPLETING and FINISHED schedule nothing.
		if (_state == LoadState.DISK)
		{
			_diskScheduler.schedule(_diskLoadTask, best);
		}
		else if (_state == LoadState.REMOTE)
		{
			_remoteScheduler.schedule(_remoteLoadTask, best);
		}
	}

	/**
	 * Both tasks may run more than once: a scheduler that preempts a task interrupts it and queues
	 * it again. Each run first checks that its step is still the current one.
	 */
	private final Runnable _diskLoadTask = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (RequestFulfiller.this)
			{
				// A stale or repeated run after the step moved on does nothing.
				if (_state != LoadState.DISK)
				{
					return;
				}
			}
			RefCountedBitmap preview;
			try
			{
				preview = _diskCache.getPreview(_descriptor);
			}
			catch (InterruptedException e)
			{
				// Preempted: the state stays DISK and the rescheduled run tries again.
				return;
			}
			catch (RuntimeException e)
			{
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[%s] [Request Fulfiller] [%s] Disk load failed.", Process.myTid(), _descriptor);
				// A failed disk read is handled as a miss and falls through to the remote step.
				preview = null;
			}
			if (preview != null)
			{
				DpsLog.v(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Found on disk.", Process.myTid(), _descriptor);
				finish(preview);
				return;
			}
			synchronized (RequestFulfiller.this)
			{
				// If every future was removed meanwhile (IDLE), the load does not advance.
				if (_state == LoadState.DISK)
				{
					_state = LoadState.REMOTE;
					reschedule();
				}
			}
		}
	};

	private final Runnable _remoteLoadTask = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (RequestFulfiller.this)
			{
				if (_state != LoadState.REMOTE)
				{
					return;
				}
			}
			RefCountedBitmap preview;
			try
			{
				preview = _remoteProvider.getPreview(_descriptor);
			}
			catch (InterruptedException e)
			{
				// Preempted: the state stays REMOTE and the rescheduled run tries again.
				return;
			}
			catch (RuntimeException e)
			{
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[%s] [Request Fulfiller] [%s] Remote load failed.", Process.myTid(), _descriptor);
				preview = null;
			}
			synchronized (RequestFulfiller.this)
			{
				// All futures were removed meanwhile and nothing was loaded: nothing to report.
				if (preview == null && _state != LoadState.REMOTE)
				{
					return;
				}
			}
			// A failed remote load completes the waiting futures with null.
			finish(preview);
		}
	};

	/**
	 * Completes every waiting future with the preview (which the fulfiller holds one reference
	 * to, or null), then dispatches the result and lets go of the preview. A loaded preview is
	 * reported even when no future waits any more, so the provider can still cache it.
	 */
	private void finish(RefCountedBitmap preview)
	{
		List<FolioPreviewProvider.RequestFuture> futures;
		synchronized (this)
		{
			// A second finish, from a repeated run or a racing memory hit, only drops its own
			// reference.
			if (_state == LoadState.COMPLETING || _state == LoadState.FINISHED)
			{
				if (preview != null)
				{
					preview.release();
				}
				return;
			}
			_state = LoadState.COMPLETING;
			_result = preview;
			// Copied so the futures are completed outside the lock. Futures arriving meanwhile get
			// _result through addRequestFuture.
			futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
			_futures.clear();
		}

		for (FolioPreviewProvider.RequestFuture future : futures)
		{
			if (!future.isCancelled())
			{
				future.setFinalResult(preview);
			}
		}

		Result result = new Result();
		result.fulfiller = this;
		result.previewBitmap = preview;
		// Dispatched while the fulfiller still holds the preview, so handlers can retain it.
		_doneSignal.dispatch(result);

		// Refused from here on: the provider's done handler has dropped this fulfiller, so a
		// refused future finds a new one.
		synchronized (this)
		{
			_state = LoadState.FINISHED;
			_result = null;
		}
		// The fulfiller's reference goes last, after every handler ran.
		if (preview != null)
		{
			preview.release();
		}
	}
}
