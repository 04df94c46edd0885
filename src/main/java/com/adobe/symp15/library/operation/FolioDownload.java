/*
 * Downloads a folio's sections as separate section-download operations and reports start, resume,
 * pause, cancel, completion and errors to the tracker service. After pre-download, each section
 * that is not installed gets its own operation, which is watched and started on the executor. When
 * a watched section first finishes its priority articles, the folio is marked viewable and saved
 * on the executor. A caller can ask for an article to come first: if its section download is
 * already active the request goes straight to it, otherwise the article waits in a queue that is
 * handed to the first active section download when pre-download ends.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.analytics.AnalyticsFolioDownloadErrorType;
import com.adobe.symp15.analytics.AnalyticsFolioDownloadPathingState;
import com.adobe.symp15.analytics.PurchaseType;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.exceptions.FolioDownloadException;
import com.adobe.symp15.library.operation.exceptions.ManifestRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.MetadataRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.SectionDownloadException;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.adobe.symp15.signal.Signal;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable public class FolioDownload extends BaseFolioDownload<FolioDownload> {

	// FolioDownload objects are persisted through this class's own DAO
	private static Dao<FolioDownload, String> _dao = null;
	/**
	 * Added with addOnce, so it runs at most once per watched section download; a folio already
	 * viewable is left alone, and otherwise the flag is set here and the database write is handed
	 * to the executor instead of running inside the dispatch.
	 */
	private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
		@Override public void onDispatch( Void signalParameter ) {
			if ( !_getFolio().isViewable() ) {
				_getFolio().setViewable(_key, true);

				// Captured in a final local so the runnable saves the same folio object that was
				// just marked viewable.
				final Folio folioToPersist = _getFolio();
				Runnable runnable = new Runnable() {
					@Override public void run() {
						try {
							folioToPersist.persist();
						}
						catch ( SQLException e ) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				};

				_executor.execute(runnable);
			}
		}
	};

	public static Dao<FolioDownload, String> getDao() throws SQLException {
		if ( _dao == null ) {
			_dao = _persistenceManager.createDao(FolioDownload.class);
		}
		return _dao;
	}

	@Override public void postConstruct() {
		// A rebuilt instance is put in the DAO object cache under its id before the superclass
		// setup runs; a new instance has no id yet and is skipped.
		if ( this.getId() != null ) { // we check before calling object cache because sometimes this persistable is new
			try {
				ModelObjectCache objectCache;
				objectCache = (ModelObjectCache)getDao().getObjectCache();
				objectCache.silentPut(FolioDownload.class, getId(), this);
			}
			catch ( SQLException e ) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
			}
		}

		super.postConstruct();
	}

	// used during prioritization
	private Article _lastPrioratized = null;
	/**
	 * Holds articles requested before any section download could take them, oldest first;
	 * prioritizePendingArticles empties it.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>(); // FIFO

	public boolean prioritizeArticle( Article article ) {
		// A repeat request for the article prioritized last counts as handled and does no further
		// work.
		if ( article == _lastPrioratized )
			return true;

		// Returns false while the folio is not viewable, so nothing is prioritized or queued
		// before then.
		if ( !_getFolio().isViewable() )
			return false;

		if ( _preDownloadComplete ) {
			Section section = article.getSection();

			if ( _getActiveSections().contains(section) ) {
				Operation sectionNoOp = ((Section)section).getCurrentStateChangingOperation();

				// Only an active SectionDownload can reorder its articles; any other operation, or
				// an inactive one, falls through to the queue.
				if ( sectionNoOp instanceof SectionDownload && sectionNoOp.isActive() ) {
					SectionDownload sectionDownloadOp = (SectionDownload)sectionNoOp;
					_lastPrioratized = article;

					sectionDownloadOp.reprioritizeArticle(article);
					return true;
				}
			}
		}

		// We add the article to the queue, if we are beyond pre-download and the article section download
		// operation is being created we will download the article with priority when possible.
		_pendingPrioritizedArticleQueue.remove(article); // ArrayDeque.remove() only removes the first occurrence
		// Removing and then adding moves a repeated article to the tail: requests A, B, A leave
		// the queue as B, A, so A is treated as the latest.
		_pendingPrioritizedArticleQueue.add(article);

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public Dao<FolioDownload, String> getInternalDao() throws SQLException {
		return FolioDownload.getDao();
	}

	@Override protected void preDownloadExtra() {
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		// Setting the flag here lets later prioritizeArticle calls go straight to active section
		// downloads instead of the queue.
		_preDownloadComplete = true;

		if ( _getActiveSections().size() > 0 ) {
			// Only the first element of the active-section collection receives the queued
			// articles, and its current operation is cast to SectionDownload.
			SectionDownload sectionDownload = (SectionDownload)((Section)_getActiveSections().toArray()[0])
			        .getCurrentStateChangingOperation();
			prioritizePendingArticles(sectionDownload);
		}
	}

	@Override protected boolean shouldDownloadSection( Section section ) {
		// Installed sections are skipped, so a resumed download fetches only the sections still
		// missing.
		return !section.isInstalled();
	}

	@Override protected void downloadSection( Section section ) {
		Operation sectionDownload = _operationFactory.createSectionDownload(section);
		// Runs after the operation is created, so the section's current operation is the new one,
		// and before start, so the priority handler is attached before the download can signal.
		watchOperation(section);
		try {
			sectionDownload.start(_executor);
		}
		catch ( DoubleStartException e ) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	@Override protected void onSectionDownloadDone( Operation<BaseSectionDownload.Progress> operation ) {
	}

	@Override protected void watchOperation( Section section ) {
		super.watchOperation(section);

		Operation noOp = section.getCurrentStateChangingOperation();
		if ( noOp instanceof SectionDownload ) {
			SectionDownload sectionDownload = (SectionDownload)noOp;
			sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
		}
	}

	private void prioritizePendingArticles( SectionDownload sectionDownload ) {
		synchronized ( _pendingPrioritizedArticleQueue ) {
			// With queue A then B, both are passed on in that order and B becomes
			// _lastPrioratized; with a null sectionDownload the queue is still cleared, so those
			// requests are dropped.
			if ( _pendingPrioritizedArticleQueue.isEmpty() == false && sectionDownload != null ) {
				for ( Article pendingArticle : _pendingPrioritizedArticleQueue ) {
					sectionDownload.reprioritizeArticle(pendingArticle);
				}
				_lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
			}
			_pendingPrioritizedArticleQueue.clear();
		}
	}

	@Override protected void trackStartResume() {
		Folio folio = _getFolio();
		// No active sections and zero bytes downloaded counts as a fresh start, so the entitlement
		// type is worked out and stored on the folio before the started event; any other case is
		// reported as a resume.
		if ( _getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0 ) {
			PurchaseType type = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, type.getViewerPurchaseTypeNotation());
			_trackerService
			        .trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), type, folio.getSubscriberId(), folio.getSubscriberType());
		}
		else {
			_trackerService.trackFolioDownloadResume(folio.getId());
		}
	}

	@Override protected void trackComplete() {
		Folio folio = _getFolio();

		_trackerService
		        .trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
		        folio.getSubscriberType());
	}

	@Override protected void trackFailure( Throwable error ) {
		// Only metadata and manifest failures have their code mapped: no network gives
		// NETWORK_ERROR, a server or parse error gives FULFILLMENT_ERROR, and every other code or
		// exception type gives VIEWER_ERROR.
		if ( error instanceof MetadataRetrievalFailedException || error instanceof ManifestRetrievalFailedException ) {
			ViewerExceptionCode reason = ((ViewerException)error).getErrorCode();

			if ( reason == ViewerExceptionCode.NETWORK_UNAVAILABLE ) {
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
			}
			else if ( reason == ViewerExceptionCode.INTERNAL_SERVER_ERROR || reason == ViewerExceptionCode.PARSE_ERROR ) {
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
			}
			else {
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
			}
		}
		else {
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		}
	}

	@Override protected void trackCancel() {
		// Uses the same test as trackStartResume, so a cancel is reported only once sections are
		// active or some bytes have arrived.
		if ( !_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0 )
			// Tracking the cancel if the download has began as apposed to it being paused immediately.
			_trackerService.trackFolioDownloadCancelled(_getFolio());
	}

	@Override protected void trackRecoverableError( Throwable error ) {
		AnalyticsFolioDownloadErrorType errorType = null;

		if ( error instanceof SectionDownloadException ) {
			SectionDownloadException e = (SectionDownloadException)error;
			// Section errors are mapped by code, and both file-system and free-space codes count
			// as DISK_ERROR.
			switch ( e.getErrorCode() ) {
			case NETWORK_UNAVAILABLE:
				errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
				break;
			case UNKNOWN_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
				break;
			case FULFILLMENT_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
				break;
			case SD_FILESYSTEM_ERROR:
			case NO_FREE_DISK_SPACE:
				errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
				break;
			default:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
		}
		else if ( error instanceof FolioDownloadException ) {
			FolioDownloadException e = (FolioDownloadException)error;
			// Of the folio download errors, only DOWNLOAD_COMPLETE_NOT_ACCEPTED is tracked; any
			// other code returns without an event.
			if ( e.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
				return;
			errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
		}

		// Any other exception type leaves errorType null at this point, so it falls back to
		// VIEWER_ERROR.
		errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		_trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
	}

	@Override protected void trackPaused() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override protected void trackPausedByAnotherDownload() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}
}
