package com.adobe.symp15.library.operation;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Section update that fetches the parts not yet installed and the installed parts the server has a
 * newer version of.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
	// SectionUpdate objects are persisted through this class's own DAO
	private static Dao<SectionUpdate, String> _dao = null;

	/**
	 * The DAO is created on first use and then shared by every SectionUpdate.
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionUpdate.class);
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
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionUpdate.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "There was a problem adding a SectionUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return SectionUpdate.getDao();
	}

	@Override
	protected boolean shouldDownloadPart(FolioPart<?> part)
	{
		// Parts that are not installed are always fetched. Installed parts are refetched only when
		// they can be updated, the same rule FolioUpdate uses for sections.
		return !part.isInstalled() || part.canUpdate();
	}
}
