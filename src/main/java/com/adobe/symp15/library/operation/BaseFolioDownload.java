/*
 * Abstract operation that downloads a folio's sections one at a time, after a pre-download stage
 * that checks download allowance, entitlement and storage space, and fetches the manifest and
 * metadata in parallel. doWork loops on the operation's thread: preDownload runs until it has
 * succeeded, then processQueue moves the highest-priority queued section into the single active
 * slot and starts or resumes its section operation. Section operations report back through the
 * progress and done handlers, which fold byte deltas into the folio progress, record errors and
 * wake the loop through _workLock. A recorded recoverable error makes the loop pause and rethrow,
 * while cancel, pause and suspend are forwarded to the active section operation. The queue and
 * active slot are serialized into a Base64 column, written through the subclass DAO on the
 * background executor and decoded lazily on first access. Subclasses supply the DAO, section
 * start, filtering and tracking hooks.
 */
package com.adobe.symp15.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.distribution.EntitlementVerificationResponse;
import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.library.operation.exceptions.FolioDownloadException;
import com.adobe.symp15.library.operation.exceptions.ManifestRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.MetadataRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.NetworkUnavailableException;
import com.adobe.symp15.library.operation.exceptions.OperationException;
import com.adobe.symp15.library.operation.exceptions.SectionDownloadException;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.persistence.Persistable;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.persistence.PostConstruct;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.AlertUtils;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.NotificationHelper;
import com.adobe.symp15.utils.PreferencesService;
import com.adobe.symp15.utils.StorageLocation;
import com.adobe.symp15.utils.StorageUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The Folio download operation. This operation downloads all of a folio's content in order of its section priority.
 * 
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct
{

	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	PersistenceUtils _persistenceUtils;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	DownloadManager _downloadManager;
	@Inject
	DistributionService _distributionService;
	@Inject
	NotificationHelper _notificationHelper;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	TrackerService _trackerService;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	AlertUtils _alertUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	LoggingService _loggingService;
	@Inject
	PreferencesService _preferencesService;
	@Inject
	FolioPreviewProvider _folioPreviewProvider;

	/**
	 * ORMLite foreign column holding the folio's id; _getFolio replaces this object with the full
	 * row queried by that id the first time it is read after loading from the database.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio              _folio;

	// true once the folio has been set or loaded from the database
	private AtomicBoolean      _haveLoadedFolio;

	/**
	 * Set on first access to the queues so the persisted Base64 data is decoded at most once, even
	 * when decoding fails.
	 */
	private AtomicBoolean      _haveLoadedQueues = new AtomicBoolean(false);
	// Sections waiting to be downloaded; poll() returns the highest priority
	// elements first.
	private final PriorityBlockingQueue<Section> _sectionQueue     = new PriorityBlockingQueue<Section>();

	/**
	 * Base64 text of the section queue and the active sections, written by persist in that order
	 * and read back in the same order by loadSerializedPersistenceData.
	 */
	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;
	/**
	 * Capacity of one: processQueue fills it only while its size is below one, so at most one
	 * section downloads at a time; add on a full ArrayBlockingQueue throws.
	 */
	private final Collection<Section>            _activeSections   = new ArrayBlockingQueue<Section>(1);

	/**
	 * Last progress seen per section operation; the progress handler subtracts it from each new
	 * report to get the bytes added since then, and resetProgress seeds it when progress is
	 * rebuilt.
	 */
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

	/**
	 * Recoverable failure recorded by the network handler or a finished section; stored as a
	 * serialized column, cleared by resume, and turned into pause plus rethrow by checkForFailure.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;

	/**
	 * Monitor the doWork loop waits on; doMoreWork, cancel and section completion notify it.
	 */
	private final Object       _workLock;

	/**
	 * Keeps the background database write in persist and the delete in unpersist from overlapping.
	 */
	private final Object       _persistenceLock;

	/**
	 * Becomes true once unpersist has run; from then on persist does nothing, so a late persist
	 * can't write the deleted row back.
	 */
	private final AtomicBoolean _unpersisted;

	/**
	 * False until preDownload has finished; resume resets it so the verification stage runs again.
	 */
	protected boolean          _preDownloadComplete;

	/**
	 * Held for the duration of doWork and released in its finally block.
	 */
	private WifiManager.WifiLock _wifiLock;

	/**
	 * Guards _executionException between the done handler and checkForFailure.
	 */
	private final Object       _exceptionLock;

	private Signal.Handler<NetworkInfo> _networkChangedHandler   = new Signal.Handler<NetworkInfo>()
	                                                           {

		                                                           @Override
		                                                           public void onDispatch(
		                                                              NetworkInfo data)
		                                                           {

			                                                           // When the preference read with this key is false
			                                                           // and the network is metered, the download pauses
			                                                           // with a recorded IOException; because the exception
			                                                           // is set first, pause does not track it as a plain
			                                                           // user pause.
			                                                           if (!_preferencesService.getBoolean(2131296257,
			                                                              false)
			                                                              && _networkUtils
			                                                                 .isNetworkMetered())
			                                                           {
				                                                          _executionException = new IOException(
				                                                             "Mimicking legacy switch from mobile to wifi network");
				                                                          pause();
			                                                           }

		                                                           }

	                                                           };

	private Signal.Handler<Operation<BaseSectionDownload.Progress>>   _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{

		// Synchronized on the handler so reports from section operations are folded in one at a
		// time. Example: the stored snapshot shows 300 bytes downloaded and the new report 500, so
		// the delta is 200 and a folio total of 1,000 becomes 1,200; with no snapshot the offset
		// is 0 and the whole reported count is added.
		@Override
		public synchronized void onDispatch(final Operation<BaseSectionDownload.Progress> data)
		{

			BaseSectionDownload.Progress existingProgress = _operationProgress.get(data);

			long bytesDownloadedOffset = (existingProgress == null) ? 0 : existingProgress
			   .getBytesDownloaded();
			long bytesExtractedOffset = (existingProgress == null) ? 0 : existingProgress
			   .getBytesExtracted();
			long bytesValidatedOffset = (existingProgress == null) ? 0 : existingProgress
			   .getBytesValidated();

			long bytesProgressDownloadedDelta = data.getProgress().getBytesDownloaded()
			   - bytesDownloadedOffset;
			long bytesProgressExtractedDelta = data.getProgress().getBytesExtracted()
			   - bytesExtractedOffset;
			long bytesProgressValidatedDelta = data.getProgress().getBytesValidated()
			   - bytesValidatedOffset;

			FolioDownloadProgress foliodlProgress = getProgress().cloneForUpdate(
			   null,
			   null,
			   getProgress().getBytesDownloaded() + bytesProgressDownloadedDelta,
			   getProgress().getBytesExtracted() + bytesProgressExtractedDelta,
			   getProgress().getBytesValidated() + bytesProgressValidatedDelta, null);

			// Records this report as the baseline for the next delta of the same operation.
			_operationProgress.put(data, data.getProgress().clone());

			// only report the progress while the download is active
			if (OperationState.ACTIVE.equals(getState()))
			{
				updateDownloadProgress(foliodlProgress);
			}
		}

	};
	private Signal.Handler<Operation<BaseSectionDownload.Progress>>   _doneHandler     = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	                                                              {

		                                                              @Override
		                                                              public void onDispatch(
		                                                                 final Operation<BaseSectionDownload.Progress> data)
		                                                              {

			                                                              // Only the exception update needs the lock, pairing
			                                                              // with the check in checkForFailure.
			                                                              synchronized (_exceptionLock)
			                                                              {
				                                                             if (data
				                                                                .getThrowable() != null)
				                                                             {
					                                                            _executionException = data
					                                                               .getThrowable();
				                                                             }
			                                                              }
			                                                              // Detach from the finished operation so its later
			                                                              // signals no longer reach this download.
			                                                              data.getWorkDoneSignal()
			                                                                 .remove(_doneHandler);
			                                                              data.getProgressSignal()
			                                                                 .remove(
			                                                                    _progressHandler);

			                                                              // The section leaves the active slot when it
			                                                              // succeeded or its failure is terminal; after a
			                                                              // recoverable failure it stays active for
			                                                              // processQueue to handle on a later pass.
			                                                              if ((data
			                                                                 .isFailureTerminal()) || (_executionException == null))
			                                                              {

				                                                             _getActiveSections()
				                                                                .remove(
				                                                                   ((BaseSectionDownload) data)
				                                                                      .getSection());

				                                                             _operationProgress
				                                                                .remove(data);

				                                                             // Retry
				                                                             if (_executionException != null)
				                                                             {
																				
					                                                            // Reached only for a terminal failure with a
					                                                            // recorded exception: the section goes back into the
					                                                            // queue and is polled again by priority.
					                                                            _getSectionQueue()
					                                                               .add(
					                                                                  (Section) data
					                                                                     .getOwner());
				                                                             }
			                                                              }

			                                                              // The subclass hook runs before the wakeup, so its
			                                                              // effects are in place when the doWork loop
			                                                              // continues.
			                                                              onSectionDownloadDone(data);

			                                                              doMoreWork();
		                                                              }

	                                                              };

	public BaseFolioDownload()
	{

		super(true);
		// Inherited flags: this download can be cancelled and paused, and reports determinate
		// progress.
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_persistenceLock = new Object();
		_unpersisted = new AtomicBoolean(false);
		_preDownloadComplete = false;
		_wifiLock = null;
		_exceptionLock = new Object();
		_haveLoadedFolio = new AtomicBoolean(false);
		_workLock = new Object();
	}

	@Override
	public void postConstruct()
	{

		super.postConstruct();
		// A download restored from the database in the cancelled state has its folio reset and
		// completion triggered on the executor; with true, triggerCompletion always unpersists the
		// record.
		if (getState().equals(OperationState.CANCELLED))
		{
			_executor.execute(new Runnable()
			{

				@Override
				public void run()
				{

					_getFolio().reset(_key);
					try
					{
						triggerCompletion(true);
					}
					catch (OperationException ex)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, ex);
					}
				}
			});
		}
	}

	public void setFolio(Folio folio)
	{

		// Marks the folio as loaded so _getFolio won't replace it with a database copy, and makes
		// it the operation's owner.
		_folio = folio;
		_haveLoadedFolio.set(true);
		setOwner(folio);
	}

	/**
	 * {@inheritDoc}
	 * Overriding this method to make sure resetProgress() is called first to
	 * initialize properly the object and avoid
	 * NullPointerExceptions.
	 */
	@Override
	public FolioDownloadProgress getProgress()
	{

		synchronized (_progressLock)
		{
			if (super.getProgress() == null)
			{
				resetProgress();
			}

			return (FolioDownloadProgress) super.getProgress();
		}
	}

	@Override
	public void doWork() throws Throwable
	{

		final DownloadManager downloadManager = _downloadManager;
		try
		{
			downloadManager.monitor(this);
			// Cleared at the start of each run so a terminal failure from an earlier attempt
			// doesn't carry into this one.
			synchronized (_isFailureTerminalLock)
			{
				_isFailureTerminal = false;
			}

			acquireWifiLock();
			final NetworkUtils networkUtils = _networkUtils;
			networkUtils.monitorNetworkState();
			networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
			// Offline fails fast with NetworkUnavailableException before the folio is touched.
			if (!networkUtils.isOnline())
			{
				throw new NetworkUnavailableException();
			}

			if (_getFolio() == null)
			{
				throw new IllegalStateException(
				   "setFolio was never called for FolioDownload");
			}

			// Folio version sanity check
			if (!_getFolio().isCompatible())
			{
				final String errorMessage = "Attempting to downlaod a "
				   + _getFolio()
				   + " that is newer (V"
				   + _getFolio().getTargetViewerVersion()
				   + ") than this viewer (V"
				   + MainApplication.VIEWER_VERSION
				   + ") supports.";
				throw new FolioDownloadException(
				   ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, errorMessage);
			}

			// make sure this download is live in the DB for
			// the duration of the download
			persist();

			checkForInterruption(false);

			// Records the server version as installed before any section downloads.
			_getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

			// The volume id is kept once set, so a resumed download keeps using the storage
			// location it started on.
			if (_getFolio().getVolumeId() == null)
			{
				_getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio",
				   _getFolio().getVolumeId());
			}
			else
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD,
				   "Using existing volume id '%s'", _getFolio().getVolumeId());
			}

			final long startTime = System.currentTimeMillis();

			// The queue is filled from every folio section only on a fresh start; when either
			// collection holds restored data, that state is kept.
			if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
			{
				_getSectionQueue().addAll(_getFolio().getSections().values());
			}

			// Loops until pre-download is done and both the queue and the active slot are empty.
			// Example: one section still active keeps the loop running until the done handler
			// removes it and notifies _workLock.
			while (!_preDownloadComplete || (_getSectionQueue().size() > 0)
			   || (_getActiveSections().size() > 0))
			{
				preDownloadIfNecessary();
				if (_preDownloadComplete)
				{
					try
					{
						// A pause during processing is swallowed here; the interruption and
						// failure checks after the wait deal with it.
						processQueue();
					}
					catch (Operation.PausedException e)
					{
					}
				}
				// The loop waits only when something is still pending. Wakeups come from
				// doMoreWork, cancel, or a finished section; the check is made under the lock, so a
				// section that finishes before the wait can't lose its wakeup.
				synchronized (_workLock)
				{
					if (!_preDownloadComplete || !_getActiveSections().isEmpty())
					{
						_workLock.wait();
					}
				}
				checkForInterruption();
				// After every wakeup this turns a recorded section or network error into pause
				// plus rethrow, ending the loop.
				checkForFailure();
			}

			// Reached only when pre-download completed and no section is queued or active.
			postDownload();

			final long endTime = System.currentTimeMillis();

			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio()
			   .getId(), endTime - startTime);
		}
		catch (Throwable t)
		{
			// Shows any user-facing message, then rethrows so doWork's caller sees the original
			// throwable.
			handleDownloadException(t);
			throw t;
		}
		finally
		{
			// Runs on success and failure alike: the Wi-Fi lock is released and the network
			// handler removed.
			releaseWifiLock();
			final NetworkUtils networkUtils = _networkUtils;
			networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
			networkUtils.stopMonitoringNetworkState();
		}
	}

	private void preDownloadIfNecessary()
	   throws FolioDownloadException, MetadataRetrievalFailedException,
	   SectionDownloadException, InterruptedException, IOException
	{

		// preDownload runs only until it has succeeded; a pause inside it is swallowed, leaving
		// _preDownloadComplete false so the doWork loop waits and calls it again.
		if (!_preDownloadComplete)
		{
			try
			{
				preDownload();
			}
			catch (Operation.PausedException e)
			{
			}
		}
	}

	private void handleDownloadException(Throwable t)
	{

		// Only a ViewerException can carry a user-facing message; anything else shows nothing.
		if ((t instanceof ViewerException) == false)
		{
			return;
		}

		final ViewerException viewerException = (ViewerException) t;
		if (viewerException.getUserFacingErrorMessage() != null)
		{
			try
			{
				// The alert is offered only while the library screen is current and has not
				// disabled native alerts.
				final Activity activity = MainApplication.getCurrentActivity();
				if ((activity instanceof LibraryActivity)
				   && !((LibraryActivity) activity).shouldDisableNativeAlert())
				{
					// The dialog is built on the UI thread, and every failure here is ignored so
					// reporting an error can't replace the exception being thrown.
					activity.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{

							final String userFacingErrorMessage = viewerException
							   .getUserFacingErrorMessage();
							try
							{
								AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
								if (builder != null)
								{
									builder.setMessage(userFacingErrorMessage);
									builder.setNegativeButton(2131296261, null);
									final AlertDialog alertDialog = builder.create();
									// Make sure that the current activity is the one alerting the
									// error. This makes sure the error is alerted on the library
									// screen.
									if (MainApplication.getCurrentActivity() instanceof LibraryActivity)
									{
										alertDialog.show();
									}
								}
							}
							catch (Throwable t)
							{
								// ignore
							}
						}
					});
				}
			}
			catch (Throwable e)

			{
				// ignore
			}
		}
	}

	@Override
	public boolean cancel()
	{

		// Section operations are cancelled only if the base cancel succeeded; notifyAll then wakes
		// the doWork loop so it sees the cancel instead of waiting for a section.
		boolean rtn = super.cancel();
		if (rtn)
		{
			for (Section section : _getActiveSections())
			{
				Operation currentOperation = section.getCurrentStateChangingOperation();
				if (currentOperation != null)
				{
					currentOperation.cancel();
				}
			}
			synchronized (_workLock)
			{
				_workLock.notifyAll();
			}
		}

		return rtn;
	}

	@Override
	public boolean suspend()
	{

		// Forwards a successful suspend to the active section operation; unlike cancel it does not
		// wake the worker.
		boolean rtn = super.suspend();
		if (rtn)
		{
			for (Section section : _getActiveSections())
			{
				Operation currentOperation = section.getCurrentStateChangingOperation();
				if (currentOperation != null)
				{
					currentOperation.suspend();
				}
			}
		}

		return rtn;
	}

	@Override
	public boolean pause()
	{

		boolean rtn = false;
		// A pause with a recorded error comes from the network handler or checkForFailure, so only
		// pauses without one are tracked as plain pauses.
		if (_executionException == null)
		{
			trackPaused();
		}

		if (super.pause())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD,
			   "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(),
			   _getActiveSections().size());
			for (Section section : _getActiveSections())
			{
				Operation currentOperation = section.getCurrentStateChangingOperation();
				if (currentOperation != null)
				{
					currentOperation.pause();
				}
			}

			// Writes the queue state to the database now that the download is paused.
			persistIfStarted();
			rtn = true;
		}

		return rtn;
	}

	@Override
	public boolean resume()
	{

		boolean rtn = false;
		// Clearing these makes the next loop pass run preDownload again and drops the error that
		// caused the pause.
		_preDownloadComplete = false;
		_executionException = null;

		if (super.resume())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD,
			   "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(),
			   _getActiveSections().size());
			// Progress shows the quota-pending state until preDownload moves it to metadata and
			// then downloading.
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null,
			   FolioDownloadProgress.State.QUOTA_PENDING));

			persistIfStarted();
			// Wakes the doWork loop, which may be waiting for pre-download to be redone.
			doMoreWork();
			rtn = true;
		}

		return rtn;
	}

	/**
	 * Adds a specific section to the download
	 * 
	 * @param section
	 *           Section to download
	 * @return True if added, false otherwise
	 */
	public boolean addSection(Section section)
	{

		boolean rtn = false;
		Collection<Section> referenceSectionCollection = _getFolio().getSections()
		   .values();
		// Only sections of this folio that the subclass accepts are queued. Example: a requested
		// total of 5,000 bytes plus a 1,200-byte section gives 6,200.
		if (referenceSectionCollection.contains(section)
		   && shouldDownloadSection(section))
		{
			// to prevent modification of section queue by other thread while adding an
			// element
			synchronized (_getSectionQueue())
			{
				rtn = _getSectionQueue().add(section);
				updateRequestedBytesProgress(getProgress().getTotalRequestedBytes()
				   + section.getDownloadSize());
				persistIfStarted();
			}
		}

		return rtn;
	}

	public void persist() throws SQLException
	{

		// Does nothing once unpersist has run. The write happens later on the executor, so it
		// captures the collections as they are when the task runs, not when persist was called.
		if (!_unpersisted.get())
		{
			_executor.execute(new Runnable()
			{

				@Override
				public void run()
				{

					DpsLog.d(DpsLogCategory.DOWNLOAD,
					   "now persisting FolioDownload w/id: %s and folio: %s", getId(),
					   _folio);
					// Index 0 is the section queue and index 1 the active sections;
					// loadSerializedPersistenceData reads them back in this order.
					final List<Collection<Section>> collections = new ArrayList<Collection<Section>>(2);
					collections.add(0, _getSectionQueue());
					collections.add(1, _getActiveSections());
					try
					{
						_serializedPersistenceData = _persistenceUtils
						   .writeObjectCollectionsForPersistence(collections);
					}
					catch (IOException e)
					{
						// On a serialization error the previous serialized text is kept and the
						// row is still written.
						DpsLog.e(DpsLogCategory.DOWNLOAD, e,
						   "There was a problem serializing the Section collections for foliodownload [%s]",
						   BaseFolioDownload.this);
					}
					synchronized (_persistenceLock)
					{
						try
						{
							getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e,
							   "Failed to persist FolioDownload");
						}
					}
				}
			});
		}
	}

	public void unpersist() throws SQLException
	{

		// getAndSet lets the delete be scheduled only once, however often or from however many
		// threads unpersist is called.
		if (!_unpersisted.getAndSet(true))
		{
			_executor.execute(new Runnable()
			{

				@Override
				public void run()
				{

					synchronized (_persistenceLock)
					{
						try
						{
							getInternalDao().delete((T) BaseFolioDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e,
							   "Failed to unpersist FolioDownload");
						}
					}
				}
			});

		}
	}

	public Folio getFolio()
	{

		return _getFolio();
	}

	protected Folio _getFolio()
	{

		synchronized (_haveLoadedFolio)
		{
			// The first call with no folio set replaces the column-loaded Folio with the row
			// queried by its local storage id; the flag is set first, so a failed query is not
			// retried and the column-loaded object is returned.
			if (!_haveLoadedFolio.getAndSet(true))
			{
				try
				{
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD,
					   "Database exception when getting folio, folioId = %s", _folio
					      .getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	@Override
	protected void cleanUp()
	{

		try
		{
			// Saves the current state, then resets the folio through the same _key.
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e,
			   "Failed to persist BaseFolioDownload during cleanup");
		}
		_getFolio().reset(_key);
	}

	@Override
	protected void triggerCompletion(boolean fireEventsInBackground)
	   throws OperationException
	{

		super.triggerCompletion(fireEventsInBackground);

		if (getState() == OperationState.CANCELLED)
		{
			trackCancel();
		}

		// The record is deleted unless completion is reported in the foreground for a non-terminal
		// failure. Example: FAILED, not terminal and fireEventsInBackground false give false ||
		// false || false, so the row stays in the database.
		if (fireEventsInBackground || (getState() != OperationState.FAILED)
		   || isFailureTerminal())
		{
			try
			{
				unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e,
				   "Failed to remove [%s] from the Database", this);
			}
		}
	}

	/**
	 * Both accessors decode the persisted collections on first use, so every caller sees the
	 * restored state.
	 */
	protected PriorityBlockingQueue<Section> _getSectionQueue()
	{

		loadSerializedPersistenceData();

		return _sectionQueue;
	}

	protected Collection<Section> _getActiveSections()
	{

		loadSerializedPersistenceData();

		return _activeSections;
	}

	private void loadSerializedPersistenceData()
	{

		synchronized (_haveLoadedQueues)
		{
			// The flag is set before decoding, so a failed or empty decode is not retried and the
			// collections stay as they are.
			if (!_haveLoadedQueues.getAndSet(true))
			{
				try
				{
					// Null or empty text means nothing was persisted, and the collections are left
					// empty.
					if (_serializedPersistenceData != null
					   && _serializedPersistenceData.length() > 0)
					{
						final byte[] decodedData = Base64.decode(
						   _serializedPersistenceData, Base64.DEFAULT);
						ObjectInputStream in = new ObjectInputStream(
						   new ByteArrayInputStream(decodedData));
						// Lets the reader look up each section in the Section table by id.
						Queryable<Section> queryable = new Queryable<Section>()
						{
							@Override
							public Section queryForId(String id) throws SQLException
							{
								return Section.getDao().queryForId(id);
							}
						};

						// Queue first, active sections second, matching the write order in
						// persist.
						_persistenceUtils.readPersistedObjectCollection(in, _sectionQueue, queryable);
						_persistenceUtils.readPersistedObjectCollection(in, _activeSections, queryable);
						in.close();
					}
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e,
					   "Unable to read persisted data for [%s]", this);
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, e,
					   "Unable to read persisted data for [%s]", this);
				}
			}
		}
	}

	private void acquireWifiLock()
	{

		Context appContext = MainApplication.getAppContext();
		if (appContext != null)
		{
			WifiManager wifiMgr = (WifiManager) appContext
			   .getSystemService(Context.WIFI_SERVICE);

			if (wifiMgr != null)
			{
				// Each call creates a new lock object and replaces the previous reference; the
				// lock is tagged with the download log category name.
				_wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL,
				   DpsLogCategory.DOWNLOAD.name());
				if (!_wifiLock.isHeld())
				{
					_wifiLock.acquire();
				}
			}
		}
	}

	private void releaseWifiLock()
	{

		// Skips when no lock was created or it is not held, so it can run in finally even when
		// acquireWifiLock found no context or Wi-Fi service.
		if (_wifiLock != null && _wifiLock.isHeld())
		{
			_wifiLock.release();
		}
	}

	/**
	 * Consumes the parallel requests in a fixed order, checking for interruption between steps,
	 * and ends with preDownloadExtra, which sets _preDownloadComplete.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void preDownload() throws FolioDownloadException,
	   MetadataRetrievalFailedException, SectionDownloadException,
	   Operation.PausedException, InterruptedException, IOException
	{

		checkForInterruption(true);

		FutureTask<Boolean> downloadAllowedTask = new FutureTask<Boolean>(
		   new Callable<Boolean>()
		   {

			   @Override
			   public Boolean call() throws Exception
			   {

				   return _distributionService.verifyDownloadAllowed();
			   }
		   });

		FutureTask<EntitlementVerificationResponse> entitlementVerificationTask = new FutureTask<EntitlementVerificationResponse>(
		   new Callable<EntitlementVerificationResponse>()
		   {

			   @Override
			   public EntitlementVerificationResponse call() throws Exception
			   {

				   return _distributionService.verifyEntitlement(_getFolio());
			   }
		   });

		// Returns its error instead of throwing it, so get() hands back the FolioDownloadException
		// itself rather than wrapped in an ExecutionException.
		FutureTask<FolioDownloadException> storageCheckTask = new FutureTask<FolioDownloadException>(
		   new Callable<FolioDownloadException>()
		   {

			   @Override
			   public FolioDownloadException call() throws Exception
			   {

				   // Folios below the minimum parseable format version are rejected before any
				   // space check.
				   if (BaseFolioDownload.this._folio.getFormatVersion().compareTo(
				      MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
				   {
					   final String errorMessage = "Attempting to download a "
					      + BaseFolioDownload.this._folio
					      + "which format version ("
					      + BaseFolioDownload.this._folio.getFormatVersion()
					      + ") is smaller than the min version("
					      + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")";
					   return new FolioDownloadException(
					      ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
					      errorMessage);
				   }
				   StorageLocation location = _storageUtils.getLocation(_folio
				      .getVolumeId());
				   if ((location != null) && (location.canWrite()))
				   {
					   StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot()
					      .getParent());
					   long blockSize;
					   long availableBlocks;

					   // The long-returning StatFs getters exist from API 18; older devices use
					   // the int versions.
					   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
					   {
						   availableBlocks = stat.getAvailableBlocks();
						   blockSize = stat.getBlockSize();
					   }
					   else
					   {
						   availableBlocks = stat.getAvailableBlocksLong();
						   blockSize = stat.getBlockSizeLong();
					   }
					   // Free bytes are block size times available blocks. Example: 4,096-byte
					   // blocks with 250,000 free give 1,024,000,000 bytes, so a
					   // 1,500,000,000-byte folio is refused.
					   if (blockSize * availableBlocks < _getFolio().getDownloadSize())
					   {
						   return new FolioDownloadException(
						      ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
						      "There is not enough space to download " + _getFolio());
					   }
					   else
					   {
						   return null;
					   }
				   }
				   else
				   {
					   // External storage can't be accessed
					   return new FolioDownloadException(
					      ViewerExceptionCode.SD_FILESYSTEM_ERROR,
					      "External storage is not present! Cannot download content.");
				   }
			   }
		   });

		final FutureTask<FolioDescriptor> manifestTask = getManifestFuture();
		final FutureTask<FolioDescriptor> metadataTask = getMetadataFuture();

		// Four requests start at once; the storage check is held back until the entitlement
		// response has updated the folio, since it reads the folio's format version, volume and
		// size.
		_executor.execute(entitlementVerificationTask);
		_executor.execute(downloadAllowedTask);
		_executor.execute(manifestTask);
		_executor.execute(metadataTask);

		try
		{
			// Check download allowed first.
			if (!downloadAllowedTask.get())
			{
				throw new FolioDownloadException(
				   ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
				   "It appears that this publisher account has run out of downloads.");
			}

			checkForInterruption(true);

			// Entitlement verification
			_er = entitlementVerificationTask.get();
			checkForInterruption(true);
			// A null entitlement response means verification failed; otherwise its descriptor
			// updates the folio before the storage check runs.
			if (_er == null)
			{
				throw new FolioDownloadException(
				   ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
				   "The entitlement provided for the " + _getFolio()
				      + " does not appear to be valid");
			}
			_getFolio().updateWith(_key, _er.folioDescriptor);

			// Storage Check
			_executor.execute(storageCheckTask);
			checkForInterruption(true);
			FolioDownloadException exception = storageCheckTask.get();
			if (exception != null)
			{
				throw exception;
			}
			checkForInterruption(true);

			long requestedBytes = 0;
			Long updateValue = null;

			// Requested bytes are the sum of the queued sections and are used only when no
			// positive total is set yet; otherwise updateValue stays null. Example: queued
			// sections of 10 and 20 MB with a total of 0 give 30 MB.
			for (Section section : _getSectionQueue())
			{
				requestedBytes += section.getDownloadSize();
			}
			updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
			   (getProgress().getTotalRequestedBytes() <= 0) ? Long.valueOf(requestedBytes) : updateValue, null,
			   null, null, FolioDownloadProgress.State.METADATA));

			trackStartResume();

			// Manifest and metadata were fetched in parallel; each null result is tracked and
			// thrown as its own retrieval failure.
			FolioDescriptor manifestDescriptor = manifestTask.get();
			checkForInterruption(true);
			if (manifestDescriptor == null)
			{
				ManifestRetrievalFailedException manifestException = new ManifestRetrievalFailedException(
				   ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(manifestException);
				throw manifestException;
			}
			_getFolio().updateWith(_key, manifestDescriptor);

			checkForInterruption(true);

			FolioDescriptor metadataDescriptor = metadataTask.get();
			checkForInterruption(true);
			if (metadataDescriptor == null)
			{
				MetadataRetrievalFailedException metadataException =
				   new MetadataRetrievalFailedException(
				      ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(metadataException);
				throw metadataException;
			}
			_getFolio().updateWith(_key, metadataDescriptor);
		}
		catch (ExecutionException e)
		{
			// Only these three causes are tracked and rethrown unwrapped; any other cause is
			// logged, and pre-download goes on to persist the folio and complete.
			Throwable cause = e.getCause();
			if (cause instanceof IllegalArgumentException)
			{
				trackFailure(cause);
				throw (IllegalArgumentException) cause;
			}
			if (cause instanceof ManifestRetrievalFailedException)
			{
				trackFailure(cause);
				throw (ManifestRetrievalFailedException) cause;
			}
			if (cause instanceof MetadataRetrievalFailedException)
			{
				trackFailure(cause);
				throw (MetadataRetrievalFailedException) cause;
			}
			DpsLog.e(DpsLogCategory.DOWNLOAD, e,
			   "Caught unexpected pre-download exception");
		}

		checkForInterruption(true);

		// The updated folio is written to the database on the executor so the worker does not wait
		// on it.
		_executor.execute(new Runnable()
		{

			@Override
			public void run()
			{

				try
				{
					_getFolio().persist();
				}
				catch (SQLException throwable)
				{
					DpsLog.e(DpsLogCategory.DATABASE, throwable,
					   "Error when trying to persist folio to database");
				}
			}
		});

		preDownloadExtra();
	}

	/**
	 * An override must still set _preDownloadComplete, or the doWork loop keeps calling
	 * preDownload.
	 */
	protected void preDownloadExtra()
	{

		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;
	}

	/**
	 * Returns an unstarted task; preDownload executes it and waits on its result.
	 */
	private FutureTask<FolioDescriptor> getManifestFuture()
	   throws ManifestRetrievalFailedException
	{

		FutureTask<FolioDescriptor> manifestTask = new FutureTask<FolioDescriptor>(
		   new Callable<FolioDescriptor>()
		   {

			   @Override
			   public FolioDescriptor call() throws Exception
			   {

				   return _distributionService.retrieveManifest(_folio);
			   }
		   });

		return manifestTask;
	}

	private FutureTask<FolioDescriptor> getMetadataFuture()
	   throws MetadataRetrievalFailedException
	{

		FutureTask<FolioDescriptor> metadataTask = new FutureTask<FolioDescriptor>(
		   new Callable<FolioDescriptor>()
		   {

			   @Override
			   public FolioDescriptor call() throws Exception
			   {

				   return _distributionService.retrieveMetadata(_folio);
			   }
		   });

		return metadataTask;
	}

	/**
	 * Entitlement response from the latest preDownload; postDownload sends its nonce, so it relies
	 * on preDownload having set this field.
	 */
	protected EntitlementVerificationResponse _er;

	protected void postDownload() throws FolioDownloadException
	{

		updateProgressState(FolioDownloadProgress.State.NONCE);
		// Sends the download-complete notice with the entitlement nonce; a refusal throws before
		// the folio is marked installed and viewable.
		boolean accepted = _distributionService.sendDownloadComplete(_getFolio(),
		   _er.downloadCompleteNonce);
		if (!accepted)
		{
			FolioDownloadException fde = new FolioDownloadException(
			   ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
			   "Failed to send download complete");
			throw (fde);
		}
		updateProgressState(FolioDownloadProgress.State.COMPLETED);
		trackComplete();
		_getFolio().setInstalled(_key, true);
		_getFolio().setViewable(_key, true);
	}

	private void processQueue() throws InterruptedException
	{

		checkForInterruption(true);
		synchronized (this)
		{
			// Active sections, restored or still running, get the handlers reattached: with no
			// operation a new download starts, an inactive operation is watched and resumed, and
			// an active one is only watched.
			if (!_getActiveSections().isEmpty())
			{
				for (Section attachedSection : _getActiveSections())
				{
					Operation operation = attachedSection
					   .getCurrentStateChangingOperation();
					// In case the worker's operation has completed, start a new one
					if (operation == null)
					{
						downloadSection(attachedSection);
					}
					else if (!operation.isActive())
					{
						watchOperation(attachedSection);

						// Send 'resume' indicating this has truly started/restarted
						operation.resume();
					}
					else
					{
						watchOperation(attachedSection);
					}
				}
			}

			// Fills the one active slot from the queue in priority order; sections the subclass
			// rejects are dropped from the queue, and when the queue runs empty the method returns
			// without reaching the persist below.
			while (_getActiveSections().size() < 1)
			{
				final Section section;
				// thread safe polling section queue to prevent the queue
				// being modified by other thread
				synchronized (_getSectionQueue())
				{
					section = _getSectionQueue().poll();
				}
				if (section == null)
				{
					return;
				}

				if (shouldDownloadSection(section))
				{
					_getActiveSections().add(section);
					final Operation currentOperation = section.getCurrentStateChangingOperation();
					if (currentOperation != null)
					{
						watchOperation(section);

						// Send 'resume' indicating this has truly started/restarted
						currentOperation.resume();
					}
					else
					{
						downloadSection(section);
					}
				}
			}
		}

		// to persist newly polled item from full section queue
		try
		{
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e,
			   "There was a problem persisting the queue changes for foliodownload [%s]",
			   this);
		}
	}

	protected void watchOperation(Section attachedSection)
	{

		final Operation operation = attachedSection.getCurrentStateChangingOperation();
		// Only BaseSectionDownload operations expose the progress and done signals watched here,
		// so other operation types are left alone.
		if (operation instanceof BaseSectionDownload)
		{
			BaseSectionDownload downloadOperation = (BaseSectionDownload) operation;
			downloadOperation.getProgressSignal().add(_progressHandler);
			downloadOperation.getWorkDoneSignal().add(_doneHandler);
		}
	}

	/**
	 * Supplies the table that persist and unpersist write this download to.
	 */
	public abstract Dao<T, String> getInternalDao() throws SQLException;

	/**
	 * Called by processQueue for an active section that has no current operation.
	 */
	protected abstract void downloadSection(Section attachedSection);

	/**
	 * Called from the done handler for every finished section operation, after the active slot and
	 * queue are updated.
	 */
	protected abstract void onSectionDownloadDone(
	   Operation<BaseSectionDownload.Progress> data);

	/**
	 * Filter used by addSection and when polling the queue; false keeps a section out of the
	 * download.
	 */
	protected abstract boolean shouldDownloadSection(Section section);

	// -------------------Tracking methods------------------------------------
	protected abstract void trackStartResume();

	protected abstract void trackComplete();

	protected abstract void trackCancel();

	/**
	 * Receives the error that checkForFailure is about to rethrow.
	 */
	protected abstract void trackRecoverableError(Throwable t);

	protected abstract void trackPaused();

	protected abstract void trackPausedByAnotherDownload();

	/**
	 * Called for failed manifest or metadata retrieval and for pre-download causes rethrown
	 * unwrapped.
	 */
	protected abstract void trackFailure(Throwable t);

	// --------------------Progress Helpers-----------------------------------
	private void doMoreWork()
	{

		synchronized (_workLock)
		{
			// notify wakes a single waiter, the doWork loop; cancel uses notifyAll.
			_workLock.notify();
		}
	}

	private void updateDownloadProgress(DownloadProgress progress)
	{

		synchronized (_progressLock)
		{
			// Takes the total and byte counts from the given progress and passes null for
			// requested bytes and state.
			updateProgress(getProgress().cloneForUpdate(progress.getTotalBytes(),
			   null, progress.getBytesDownloaded(), progress.getBytesExtracted(),
			   progress.getBytesValidated(), null));
		}
	}

	protected void updateProgressState(FolioDownloadProgress.State state)
	{

		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null,
			   state));
		}
	}

	protected void updateRequestedBytesProgress(long requestedBytes)
	{

		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null,
			   null, null, null));
		}
	}

	private void checkForFailure() throws Throwable
	{

		// A FAILED state while this thread still loops means state and worker disagree, so the
		// loop stops with an IllegalStateException.
		if (getState() == OperationState.FAILED)
		{
			throw new IllegalStateException(
			   "FolioDownload appears to have failed but the thread is still executing!");
		}

		synchronized (_exceptionLock)
		{
			// A recorded error pauses the download, is tracked as recoverable and is rethrown to
			// end doWork.
			if (_executionException != null)
			{
				pause();
				trackRecoverableError(_executionException);
				throw _executionException;
			}
		}
	}

	private void resetProgress()
	{

		// Progress is rebuilt from the bytes already downloaded by active section operations plus
		// the full size of every installed section. Example: an active section at 400 bytes and
		// installed sections of 1,000 and 600 give 2,000 of the folio's size.
		long totalSize = _getFolio().getDownloadSize();
		FolioDownloadProgress progress = new FolioDownloadProgress(totalSize);

		long bytesDownloaded = 0;

		for (Section section : _getActiveSections())
		{
			// Each active section is associated with the folio before its operation is read.
			section.associateFolio(_getFolio());
			if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
			{
				BaseSectionDownload sectionDownloadOperation = (BaseSectionDownload) section
				   .getCurrentStateChangingOperation();
				final BaseSectionDownload.Progress op_progress = sectionDownloadOperation.getProgress();
				bytesDownloaded += op_progress.getBytesDownloaded();
				// Seeding the map makes the progress handler count only bytes beyond these values.
				_operationProgress.put(sectionDownloadOperation, op_progress);
			}
		}

		for (Section section : _getFolio().getSections().values())
		{
			if (section.isInstalled())
			{
				bytesDownloaded += section.getDownloadSize();
			}
		}

		progress.setBytesDownloaded(bytesDownloaded);
		setProgress(progress);
	}

	protected void persistIfStarted()
	{
		// do nothing if the download hasn't started
		if (_started.get())
		{
			try
			{
				persist();
			}
			catch (SQLException ex)
			{
				DpsLog.e(DpsLogCategory.DATABASE, ex,
				   "Unable to persist Operation update to the database");
			}
		}
	}

	public String getFolioName()
	{

		// Example: title Weekly, product p1 and issue 7 give "Weekly: p1: 7".
		return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId()
		   + ": " + _getFolio().getIssueId();
	}
}
