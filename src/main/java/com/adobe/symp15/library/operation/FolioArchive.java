/*
 * Persists a folio archive operation and, when it runs, informs the download and media playback
 * managers of the archived folio and resets that folio. Rows are stored through a lazily created
 * static DAO. persist and unpersist share a lock, and once unpersist has run, later persist calls
 * do nothing, so a deleted row is never written back. A folio read from the database may hold only
 * its id until _getFolio loads it on first use. doWork saves the operation before acting, and
 * triggerCompletion deletes it once the operation succeeds or fails for good.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.exceptions.OperationException;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.persistence.Persistable;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable public class FolioArchive extends Operation<Void> implements Persistable {

	// FolioArchive objects are persisted through this class's own DAO
	@Inject static PersistenceManager _persistenceManager;

	@Inject BackgroundExecutor _executor;
	@Inject DownloadManager _downloadManager;
	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject FileUtils _fileUtils;
	@Inject SettingsService _settingsService;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel; // to remove the folio from the library for non-authenticated content viewers

	private static Dao<FolioArchive, String> _dao = null; // TODO this should be initialized in postConstruct

	/**
	 * Creates the DAO on the first call and reuses it afterwards; the static PersistenceManager
	 * must already be injected.
	 */
	public static Dao<FolioArchive, String> getDao() throws SQLException {
		if ( _dao == null ) {
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}

	@DatabaseField(columnName = "folioId", foreign = true) private Folio _folio;
	/**
	 * Stays false after the ORM loads a row, meaning _folio may hold only its id; setFolio turns
	 * it true.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	// these two help us getting a FolioArchive correctly persisted
	private final Object _persistenceLock = new Object();
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	// likely only for ORM
	protected FolioArchive() {
		super(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void postConstruct() {
		super.postConstruct();
		// An archive that is PAUSED when postConstruct runs is resumed straight away.
		if ( this.getState().equals(OperationState.PAUSED) ) {
			resume();
		}
	}

	/**
	 * Set the folio
	 *
	 * @param folio the folio to archive
	 */
	public void setFolio( Folio folio ) {
		_folio = folio;
		_haveLoadedFolio.set(true);
		this.setOwner(folio);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void persist() throws SQLException {
		// Skipped after unpersist, so a late persist cannot recreate a row that was already
		// deleted.
		if ( _unpersisted.get() == false ) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
			synchronized ( _persistenceLock ) {
				getDao().createOrUpdate(this);
			}
		}
	}

	@Override public void unpersist() throws SQLException {
		// getAndSet makes the delete happen at most once, even across threads, and from then on
		// persist does nothing.
		if ( !_unpersisted.getAndSet(true) ) {
			synchronized ( _persistenceLock ) {
				getDao().delete(this);
			}
		}
	}

	protected Folio _getFolio() {
		synchronized ( _haveLoadedFolio ) {
			// lazy load the associated folio
			if ( !_haveLoadedFolio.getAndSet(true) ) {
				try {
					setFolio((Folio)Folio.getDao().queryForId(_folio.getLocalStorageId()));
				}
				catch ( SQLException e ) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s",
							_folio.getLocalStorageId());
				}
			}
			return _folio;
		}
	}

	@Override protected void doWork() throws Throwable {
		persist();
		_downloadManager.informOfArchive(_folio);
		_mediaPlaybackManager.informOfArchive(_folio);
		_folio.reset(_key);

		// delete from the model only for a content viewer that is not authenticated
		if ( _settingsService.isAdobeContentViewer() && _authenticationProvider.isAuthenticated() == false ) {
			List<Folio> folios = new ArrayList<Folio>();
			folios.add(_folio);
			_libraryModel.removeFolios(_key, folios);
			_folio.unpersist();
			_libraryModel.persist();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override protected void triggerCompletion( boolean successful ) throws OperationException {
		super.triggerCompletion(successful);

		boolean shouldUnpersist = false;

		// Success, or any end state other than FAILED, deletes the row; a FAILED operation is kept
		// unless isFailureTerminal reports that no retries remain.
		if ( successful || this.getState() != OperationState.FAILED ) {
			// download completed
			shouldUnpersist = true;
		}
		else if ( this.isFailureTerminal() ) {
			// download failed & no more retries
			shouldUnpersist = true;
		}

		if ( shouldUnpersist ) {
			// removes this operation from the database
			try {
				this.unpersist();
			}
			catch ( SQLException e ) {
				// A failed delete is only logged, so completion handling still finishes.
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
}
