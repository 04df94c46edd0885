package com.adobe.symp15.library.operation;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Folio update: brings an installed folio to the server's version. Sections not yet installed are
 * downloaded, installed sections with newer parts are updated. Updates are not tracked by the
 * analytics, which only know downloads.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
	// FolioUpdate objects are persisted through this class's own DAO
	private static Dao<FolioUpdate, String> _dao = null;

	public static Dao<FolioUpdate, String> getDao() throws SQLException
	{
		// The DAO is created on first use and then shared by every FolioUpdate.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}

	@Override
	public void postConstruct()
	{
		// A new object has no id yet, so it is not put in the cache.
		if (getId() != null)
		{
			try
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "There was a problem adding a FolioUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException
	{
		return FolioUpdate.getDao();
	}

	@Override
	protected boolean shouldDownloadSection(Section section)
	{
		// A section that is not installed is always fetched. An installed one is fetched only when
		// the server has something newer.
		return !section.isInstalled() || section.canUpdate();
	}

	@Override
	protected void downloadSection(Section section)
	{
		// Installed sections get a section update, which also refetches their changed parts. The
		// others get a full section download.
		Operation<BaseSectionDownload.Progress> operation = section.isInstalled() ? _operationFactory.createSectionUpdate(section)
				: _operationFactory.createSectionDownload(section);
		// Watched before it starts, so no progress or completion is missed.
		watchOperation(section);
		try
		{
			operation.start(_executor);
		}
		catch (DoubleStartException e)
		{
			// A second start of the same operation is only logged. The section stays watched.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
	{
	}

	/**
	 * Every tracking hook here does nothing, so no analytics events come from updates.
	 */
	@Override
	protected void trackStartResume()
	{
	}

	@Override
	protected void trackComplete()
	{
	}

	@Override
	protected void trackCancel()
	{
	}

	@Override
	protected void trackRecoverableError(Throwable t)
	{
	}

	@Override
	protected void trackPaused()
	{
	}

	@Override
	protected void trackPausedByAnotherDownload()
	{
	}

	@Override
	protected void trackFailure(Throwable t)
	{
	}
}
