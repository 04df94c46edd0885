package com.adobe.symp15.library.operation;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.model.vo.DownloadPriority;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Section download that fetches the parts not yet installed. Once its high priority parts are in
 * (or, without any, once the whole section is), it signals that the folio can be read while the
 * rest downloads.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload>
{
	// SectionDownload objects are persisted through this class's own DAO
	private static Dao<SectionDownload, String> _dao = null;

	/**
	 * The DAO is created on first use and then shared by every SectionDownload.
	 */
	public static Dao<SectionDownload, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}

	private SignalFactory.SignalImpl<Void> _priorityDownloadDoneSignal;
	/**
	 * Makes the priority signal fire at most once per object, whichever path gets there first.
	 */
	private final AtomicBoolean _priorityDownloadDone = new AtomicBoolean(false);
	/** High priority parts still to be installed; guarded by itself. */
	private final Set<FolioPart<?>> _pendingPriorityParts = new HashSet<FolioPart<?>>();
	/**
	 * Tells "no high priority parts" apart from "all installed". It is read and written only under
	 * the set's lock.
	 */
	private boolean _hasPriorityParts = false;

	@Override
	public void postConstruct()
	{
		// A new object has no id yet, so it is not put in the cache.
		if (getId() != null)
		{
			try
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionDownload.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "There was a problem adding a SectionDownload to the database cache", e);
			}
		}
		super.postConstruct();
		_priorityDownloadDoneSignal = _signalFactory.createSignal();
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return SectionDownload.getDao();
	}

	@Override
	protected boolean shouldDownloadPart(FolioPart<?> part)
	{
		// Installed parts are skipped even when the server has a newer version.
		return !part.isInstalled();
	}

	/**
	 * Downloads the article next: at once while this download runs, otherwise first when it runs
	 * again.
	 */
	public void reprioritizeArticle(Article article)
	{
		prioritizePart(article);
	}

	public Signal<Void> getPriorityDownloadDoneSignal()
	{
		return _priorityDownloadDoneSignal;
	}

	@Override
	protected void onPartsQueued(Section section)
	{
		synchronized (_pendingPriorityParts)
		{
			// Rebuilt on every queueing, so a restart counts only the parts still missing. High
			// priority parts that are already installed still set the flag, so if all of them are
			// in, the check below fires at once.
			_pendingPriorityParts.clear();
			_hasPriorityParts = false;
			for (FolioPart<?> part : section.getPartsMap().values())
			{
				if (part.getDownloadPriority() == DownloadPriority.HIGH)
				{
					_hasPriorityParts = true;
					if (!part.isInstalled())
					{
						_pendingPriorityParts.add(part);
					}
				}
			}
		}
		// Called outside the lock, so signal listeners never run while the set is held.
		checkPriorityDownloadDone();
	}

	@Override
	protected void onPartInstalled(FolioPart<?> part)
	{
		synchronized (_pendingPriorityParts)
		{
			_pendingPriorityParts.remove(part);
		}
		checkPriorityDownloadDone();
	}

	@Override
	protected void onSectionInstalled()
	{
		firePriorityDownloadDone();
	}

	private void checkPriorityDownloadDone()
	{
		boolean done;
		synchronized (_pendingPriorityParts)
		{
			// With no high priority parts this stays false, and the signal waits for the whole
			// section.
			done = _hasPriorityParts && _pendingPriorityParts.isEmpty();
		}
		if (done)
		{
			firePriorityDownloadDone();
		}
	}

	private void firePriorityDownloadDone()
	{
		// The flag is never reset, so queueing the parts again cannot make the signal fire a
		// second time.
		if (!_priorityDownloadDone.getAndSet(true))
		{
			_priorityDownloadDoneSignal.dispatch(null);
		}
	}
}
