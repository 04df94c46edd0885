package com.adobe.symp15.library.operation;

import android.util.Base64;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.exceptions.OperationException;
import com.adobe.symp15.library.operation.exceptions.SectionDownloadException;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.model.OtherFolioPart;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.model.vo.DownloadPriority;
import com.adobe.symp15.persistence.Persistable;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section, one at a time in order of download priority and then
 * article index. The queue is persisted with the operation, so a restored download goes on with
 * the parts it still had to fetch. A failed part fails the section with a recoverable
 * SectionDownloadException once the parts already running are done; the folio download resumes it
 * later.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable
{
	public static class Progress extends DownloadProgress
	{
		public Progress(long totalBytes)
		{
			super(totalBytes);
		}

		@Override
		public Progress clone()
		{
			return (Progress)super.clone();
		}

		/**
		 * A copy of this progress with the given counts; null keeps a count.
		 */
		Progress cloneForUpdate(Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
		{
			Progress progress = new Progress(getTotalBytes());
			override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
			return progress;
		}
	}

	/**
	 * Parts downloaded side by side from the queue; a reprioritized article may start beside them.
	 */
	private static final int MAX_ACTIVE_PARTS = 1;

	/**
	 * High priority first, parts without a priority last; shared parts before articles of the same
	 * priority, articles in reading order.
	 */
	private static final Comparator<FolioPart<?>> PART_ORDER = new Comparator<FolioPart<?>>()
	{
		@Override
		public int compare(FolioPart<?> a, FolioPart<?> b)
		{
			// Lower rank comes first. The ranks are small, so the subtraction cannot overflow.
			int result = rank(a.getDownloadPriority()) - rank(b.getDownloadPriority());
			if (result != 0)
				return result;
			boolean aIsArticle = a instanceof Article;
			boolean bIsArticle = b instanceof Article;
			if (aIsArticle && bIsArticle)
			{
				int aIndex = ((Article)a).getIndex();
				int bIndex = ((Article)b).getIndex();
				return aIndex < bIndex ? -1 : (aIndex > bIndex ? 1 : 0);
			}
			// A shared part and an article: the shared part goes first. Two shared parts compare
			// equal, so the queue gives no order between them.
			return aIsArticle == bIsArticle ? 0 : (aIsArticle ? 1 : -1);
		}

		private int rank(DownloadPriority priority)
		{
			// With three priorities, ordinal 2 ranks 0, ordinal 0 ranks 2 and null ranks 3, so a
			// higher ordinal is fetched earlier.
			return priority == null ? DownloadPriority.values().length : DownloadPriority.values().length - 1 - priority.ordinal();
		}
	};

	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	PersistenceUtils _persistenceUtils;
	@Inject
	OperationFactory _operationFactory;

	@DatabaseField(columnName = "sectionId", foreign = true)
	private Section _section;
	private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;

	/** The queues are read lazily from _serializedPersistenceData on first access. */
	private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	private final PriorityBlockingQueue<FolioPart<?>> _partQueue = new PriorityBlockingQueue<FolioPart<?>>(11, PART_ORDER);
	/** Parts asked for by the reader, taken before the queue. */
	private final Deque<FolioPart<?>> _prioritizedParts = new ArrayDeque<FolioPart<?>>();
	/**
	 * Synchronized because part threads and the persist task touch it; the linked set keeps start
	 * order.
	 */
	private final Collection<FolioPart<?>> _activeParts = Collections.synchronizedSet(new LinkedHashSet<FolioPart<?>>());
	private final Map<FolioPart<?>, PartDownload> _partDownloads = new ConcurrentHashMap<FolioPart<?>, PartDownload>();
	/** Last progress seen per part, to turn each report into a delta. */
	private final Map<FolioPart<?>, PartDownload.Progress> _partProgress = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();
	private final List<Throwable> _errors = Collections.synchronizedList(new ArrayList<Throwable>());

	/** Monitor the doWork loop waits on; finished parts, pause, resume and cancel wake it. */
	private final Object _workLock = new Object();
	private final Object _persistenceLock = new Object();
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
	{
		@Override
		public synchronized void onDispatch(Operation<PartDownload.Progress> data)
		{
			FolioPart<?> part = (FolioPart<?>)data.getOwner();
			PartDownload.Progress progress = data.getProgress();
			// The handler is synchronized and shared by all parts, so two reports cannot take
			// their delta from the same last value.
			PartDownload.Progress last = _partProgress.put(part, progress);
			// Example: last report 400 bytes, this one 1000, so the section gains 600. A part's
			// first report counts in full.
			long downloadedDelta = progress.getBytesDownloaded() - (last == null ? 0 : last.getBytesDownloaded());
			long extractedDelta = progress.getBytesExtracted() - (last == null ? 0 : last.getBytesExtracted());
			long validatedDelta = progress.getBytesValidated() - (last == null ? 0 : last.getBytesValidated());
			// Read-modify-write under _progressLock, the same lock getProgress builds under.
			synchronized (_progressLock)
			{
				Progress current = getProgress();
				updateProgress(current.cloneForUpdate(current.getBytesDownloaded() + downloadedDelta,
						current.getBytesExtracted() + extractedDelta, current.getBytesValidated() + validatedDelta));
			}
		}
	};

	private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<PartDownload.Progress> data)
		{
			// Detached first, so a finished download stops reporting into this one.
			data.getProgressSignal().remove(_partProgressHandler);
			data.getWorkDoneSignal().remove(_partDoneHandler);
			FolioPart<?> part = (FolioPart<?>)data.getOwner();
			final boolean installed = data.getState() == OperationState.COMPLETED;
			if (installed)
			{
				// Runs outside _workLock, on the part's thread.
				onPartInstalled(part);
			}
			synchronized (_workLock)
			{
				// Bookkeeping and wake-up happen under _workLock, so the doWork loop never sees a
				// part that is neither active nor queued.
				_partDownloads.remove(part);
				_activeParts.remove(part);
				if (!installed)
				{
					// Fetched again on the next run; a failure also ends this one.
					_partQueue.add(part);
					// Only FAILED counts as an error; any other unfinished end just requeues the
					// part.
					if (data.getState() == OperationState.FAILED)
					{
						_errors.add(data.getThrowable());
					}
				}
				_workLock.notifyAll();
			}
			// Saved after every part, so a restore skips the parts already installed.
			persistIfStarted();
		}
	};

	public BaseSectionDownload()
	{
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

	public void setSection(Section section)
	{
		_section = section;
		_haveLoadedSection.set(true);
		setOwner(section);
	}

	public Section getSection()
	{
		return _getSection();
	}

	/**
	 * After a database load the section holds only its id; the first call swaps in the full row.
	 */
	protected Section _getSection()
	{
		synchronized (_haveLoadedSection)
		{
			// Tried once only. On SQLException the id-only section stays. If there is no row,
			// _section becomes null and doWork throws.
			if (!_haveLoadedSection.getAndSet(true) && _section != null)
			{
				try
				{
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
				}
			}
		}
		return _section;
	}

	/**
	 * Built lazily: a restored download starts from the bytes of the parts it no longer needs.
	 */
	@Override
	public Progress getProgress()
	{
		synchronized (_progressLock)
		{
			if (super.getProgress() == null)
			{
				Section section = _getSection();
				// Example: a 10 MB section whose 3 MB part shouldDownloadPart rejects starts at 3
				// MB downloaded.
				Progress progress = new Progress(section.getDownloadSize());
				long done = 0;
				for (FolioPart<?> part : section.getPartsMap().values())
				{
					if (!shouldDownloadPart(part))
					{
						done += part.getDownloadSize();
					}
				}
				progress.setBytesDownloaded(done);
				setProgress(progress);
			}
			return super.getProgress();
		}
	}

	@Override
	protected void doWork() throws Throwable
	{
		final Section section = _getSection();
		if (section == null)
		{
			throw new IllegalStateException("setSection was never called for " + this);
		}
		synchronized (_isFailureTerminalLock)
		{
			// Any exception before the part loop ends counts as terminal, so triggerCompletion
			// deletes the row; only part errors below clear this.
			_isFailureTerminal = true;
		}
		// Errors of an earlier run would otherwise stop this loop at once.
		_errors.clear();

		// make sure this download is live in the DB for the duration of the download
		persist();
		checkForInterruption();

		synchronized (_workLock)
		{
			// Parts that were running when the last run ended wait in the queue again.
			for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_getActiveParts()))
			{
				// A part whose PartDownload still exists stays active and is not queued twice.
				if (!_partDownloads.containsKey(part))
				{
					_activeParts.remove(part);
					_partQueue.add(part);
				}
			}
			// Rebuilt from the section only when nothing was restored, either a fresh download or
			// an empty persisted queue.
			if (_getPartQueue().isEmpty() && _activeParts.isEmpty() && _prioritizedParts.isEmpty())
			{
				for (FolioPart<?> part : section.getPartsMap().values())
				{
					if (shouldDownloadPart(part))
					{
						_partQueue.add(part);
					}
				}
			}
		}
		onPartsQueued(section);

		while (true)
		{
			checkForInterruption();
			synchronized (_workLock)
			{
				// Once a part has failed, nothing new starts; the loop only waits for the running
				// parts.
				if (_errors.isEmpty())
				{
					startParts();
				}
				if (_activeParts.isEmpty() && (!_errors.isEmpty() || (_partQueue.isEmpty() && _prioritizedParts.isEmpty())))
				{
					break;
				}
				// Woken by _partDoneHandler and by doMoreWork from pause, resume, cancel and
				// suspend.
				_workLock.wait();
			}
		}
		checkForInterruption();

		if (!_errors.isEmpty())
		{
			synchronized (_isFailureTerminalLock)
			{
				// Part errors leave the failure recoverable, so the row and its queue are kept for
				// the next run.
				_isFailureTerminal = false;
			}
			throw new SectionDownloadException("Unable to download the parts of " + section, new ArrayList<Throwable>(_errors));
		}

		// Marked installed only after every part is in, and persisted before the hook runs.
		section.setInstalledVersion(_key, section.getCurrentServerVersion());
		section.setInstalled(_key, true);
		section.persist();
		onSectionInstalled();
	}

	/**
	 * Must be called holding _workLock.
	 */
	private void startParts() throws DoubleStartException
	{
		// A reprioritized part started beside these can push the count past MAX_ACTIVE_PARTS; then
		// nothing more starts here.
		while (_activeParts.size() < MAX_ACTIVE_PARTS)
		{
			FolioPart<?> part = _prioritizedParts.poll();
			if (part == null)
			{
				part = _partQueue.poll();
			}
			if (part == null)
			{
				return;
			}
			// Parts no longer wanted are dropped from the queue, not started.
			if (shouldDownloadPart(part))
			{
				startPart(part);
			}
		}
	}

	private void startPart(FolioPart<?> part) throws DoubleStartException
	{
		PartDownload download = _operationFactory.createPartDownload(part);
		// Registered and subscribed before start, so the done handler, which may run on another
		// thread, finds them and no progress is missed.
		_activeParts.add(part);
		_partDownloads.put(part, download);
		download.getProgressSignal().add(_partProgressHandler);
		download.getWorkDoneSignal().add(_partDoneHandler);
		// A pause that came in while this part was picked reaches it before it runs.
		if (isPaused())
		{
			download.pause();
		}
		download.start(_executor);
	}

	/**
	 * Fetches the given part before the rest of the queue: at once while this download runs,
	 * otherwise first when it runs again.
	 */
	protected void prioritizePart(FolioPart<?> part)
	{
		synchronized (_workLock)
		{
			if (_getActiveParts().contains(part) || !shouldDownloadPart(part))
			{
				return;
			}
			// Taken out of both queues so it is not fetched twice.
			_getPartQueue().remove(part);
			_prioritizedParts.remove(part);
			if (isActive() && _errors.isEmpty())
			{
				try
				{
					startPart(part);
				}
				catch (DoubleStartException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e);
				}
			}
			else
			{
				// addFirst with poll from the front: the latest request is fetched first.
				_prioritizedParts.addFirst(part);
			}
		}
	}

	/**
	 * Called once the queue is known, at the start of every run.
	 */
	protected void onPartsQueued(Section section)
	{
	}

	/**
	 * Called on the part's thread when a part has been installed.
	 */
	protected void onPartInstalled(FolioPart<?> part)
	{
	}

	/**
	 * Called when every part is in and the section is marked installed.
	 */
	protected void onSectionInstalled()
	{
	}

	protected abstract boolean shouldDownloadPart(FolioPart<?> part);

	public abstract Dao<T, String> getInternalDao() throws SQLException;

	private void doMoreWork()
	{
		synchronized (_workLock)
		{
			_workLock.notifyAll();
		}
	}

	@Override
	public boolean pause()
	{
		if (super.pause())
		{
			for (PartDownload download : _partDownloads.values())
			{
				download.pause();
			}
			persistIfStarted();
			doMoreWork();
			return true;
		}
		return false;
	}

	@Override
	public boolean resume()
	{
		if (super.resume())
		{
			for (PartDownload download : _partDownloads.values())
			{
				download.resume();
			}
			persistIfStarted();
			doMoreWork();
			return true;
		}
		return false;
	}

	@Override
	public boolean cancel()
	{
		if (super.cancel())
		{
			for (PartDownload download : _partDownloads.values())
			{
				download.cancel();
			}
			doMoreWork();
			return true;
		}
		return false;
	}

	@Override
	public boolean suspend()
	{
		// Unlike pause, resume and cancel, parts are suspended whatever the result.
		boolean result = super.suspend();
		for (PartDownload download : _partDownloads.values())
		{
			download.suspend();
		}
		doMoreWork();
		return result;
	}

	/**
	 * A download that failed in a way that can be retried keeps its row, with its state and queue,
	 * so that it can go on later; any other outcome removes it.
	 */
	@Override
	protected void triggerCompletion(boolean force) throws OperationException
	{
		super.triggerCompletion(force);
		try
		{
			// The row is kept only for a recoverable failure that was not forced.
			if (force || getState() != OperationState.FAILED || isFailureTerminal())
			{
				unpersist();
			}
			else
			{
				persist();
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to update [%s] in the Database", this);
		}
	}

	protected void persistIfStarted()
	{
		// Nothing is saved before the operation has started.
		if (_started.get())
		{
			try
			{
				persist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}

	/**
	 * Saves on the executor. The part queue (with the prioritized parts) and the active parts are
	 * written in that order, and loadSerializedPersistenceData reads them back in that order.
	 */
	@SuppressWarnings("unchecked")
	public void persist() throws SQLException
	{
		if (!_unpersisted.get())
		{
			// The snapshot is taken when the task runs, not when persist is called.
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					final List<Collection<FolioPart<?>>> collections = new ArrayList<Collection<FolioPart<?>>>(2);
					synchronized (_workLock)
					{
						// Prioritized parts are written ahead of the queue; on reload they land in
						// _partQueue and are ordered by PART_ORDER again.
						final List<FolioPart<?>> queued = new ArrayList<FolioPart<?>>(_prioritizedParts);
						queued.addAll(_getPartQueue());
						collections.add(queued);
						collections.add(new ArrayList<FolioPart<?>>(_getActiveParts()));
					}
					synchronized (_persistenceLock)
					{
						// Checked again here: an unpersist may have run since this was queued.
						if (_unpersisted.get())
						{
							return;
						}
						try
						{
							_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
							getInternalDao().createOrUpdate((T)BaseSectionDownload.this);
						}
						catch (IOException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the part collections for [%s]", BaseSectionDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist [%s]", BaseSectionDownload.this);
						}
					}
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void unpersist() throws SQLException
	{
		// Once set, every later persist is a no-op and the row is deleted only once.
		if (!_unpersisted.getAndSet(true))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// _persistenceLock makes the delete wait for a save in progress; a save queued
					// after it sees the flag and stops.
					synchronized (_persistenceLock)
					{
						try
						{
							getInternalDao().delete((T)BaseSectionDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist [%s]", BaseSectionDownload.this);
						}
					}
				}
			});
		}
	}

	private PriorityBlockingQueue<FolioPart<?>> _getPartQueue()
	{
		loadSerializedPersistenceData();
		return _partQueue;
	}

	private Collection<FolioPart<?>> _getActiveParts()
	{
		loadSerializedPersistenceData();
		return _activeParts;
	}

	/**
	 * Runs at most once. Parts are looked up among the articles first, then the other parts.
	 */
	private void loadSerializedPersistenceData()
	{
		synchronized (_haveLoadedQueues)
		{
			// Runs once even if decoding fails; the failure is logged and not retried. Null or
			// empty data leaves the queues empty, so doWork rebuilds them from the section.
			if (!_haveLoadedQueues.getAndSet(true) && _serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
			{
				try
				{
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(_serializedPersistenceData, Base64.DEFAULT)));
					Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
					{
						@Override
						public FolioPart<?> queryForId(String id) throws SQLException
						{
							FolioPart<?> part = Article.getDao().queryForId(id);
							return part != null ? part : OtherFolioPart.getDao().queryForId(id);
						}
					};
					// Must read in the order persist writes: the queue first, then the active
					// parts.
					_persistenceUtils.readPersistedObjectCollection(in, _partQueue, queryable);
					_persistenceUtils.readPersistedObjectCollection(in, _activeParts, queryable);
					in.close();
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
			}
		}
	}
}
