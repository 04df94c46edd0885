package com.adobe.symp15.library.preview;

import android.graphics.Bitmap;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.persistence.ApplicationOpenHelper;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps previews as image files in a directory, one FolioPreviewRecord per folio, orientation and
 * size telling which file holds it and for which preview version. A record of an older version
 * counts as not cached; caching the new version replaces its file.
 */
class DiskPreviewCache implements PreviewCache
{
	/**
	 * Bitmap.compress quality, on a 0 to 100 scale.
	 */
	private static final int JPEG_QUALITY = 90;

	/**
	 * The database side of the cache: the FolioPreviewRecord table, created on first use (the
	 * open helper creates no tables).
	 */
	static class RecordManager
	{
		private final ApplicationOpenHelper _helper;
		private Dao<FolioPreviewRecord, Integer> _dao = null;

		RecordManager(ApplicationOpenHelper helper)
		{
			_helper = helper;
		}

		/**
		 * Synchronized so the table is created and the dao built only once, on first use.
		 */
		private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException
		{
			if (_dao == null)
			{
				TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
				_dao = _helper.getDao(FolioPreviewRecord.class);
			}
			return _dao;
		}

		/**
		 * The record of the folio's preview in this orientation and size, or null.
		 */
		synchronized FolioPreviewRecord find(String folioId, Orientation orientation, int width, int height) throws SQLException
		{
			// SelectArg passes the values as bound arguments. If several records match, only the
			// first is used.
			return getDao().queryBuilder().where()
					.eq("folioId", new SelectArg(folioId))
					.and().eq("orientation", new SelectArg(orientation))
					.and().eq("width", new SelectArg(width))
					.and().eq("height", new SelectArg(height))
					.queryForFirst();
		}

		/** Inserts a new record or updates a stored one. */
		synchronized void save(FolioPreviewRecord record) throws SQLException
		{
			// Inserts when the record's id is not stored yet, else updates that row.
			getDao().createOrUpdate(record);
		}

		synchronized List<FolioPreviewRecord> list() throws SQLException
		{
			return getDao().queryForAll();
		}

		synchronized void delete(FolioPreviewRecord record) throws SQLException
		{
			getDao().delete(record);
		}
	}

	private final File _directory;
	private final RecordManager _recordManager;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final BitmapFactory _bitmapFactory;

	DiskPreviewCache(File directory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
			BitmapFactory bitmapFactory, BackgroundExecutor executor)
	{
		_directory = directory;
		_recordManager = recordManager;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_bitmapFactory = bitmapFactory;
	}

	private static int getVersion(PreviewDescriptor descriptor)
	{
		// Each orientation has its own preview version.
		return (descriptor.orientation == Orientation.PORTRAIT) ? descriptor.folio.getPortraitPreviewVersion()
				: descriptor.folio.getLandscapePreviewVersion();
	}

	/**
	 * The descriptor's record if it holds the current version and its file is there, else null.
	 */
	private FolioPreviewRecord findCurrent(PreviewDescriptor descriptor) throws SQLException
	{
		FolioPreviewRecord record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
				descriptor.dimensions.width, descriptor.dimensions.height);
		// A record whose file is gone counts as not cached, so the next cachePreview writes the
		// file again and repoints the record.
		if (record != null && record.version == getVersion(descriptor) && record.cachedImageFile != null
				&& record.cachedImageFile.exists())
		{
			return record;
		}
		return null;
	}

	/**
	 * Decodes the cached file; the caller owns the returned bitmap's reference.
	 */
	@Override
	public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
	{
		// Thread.interrupted clears the flag; the exception carries the interrupt instead.
		if (Thread.interrupted())
		{
			throw new InterruptedException();
		}
		try
		{
			FolioPreviewRecord record = findCurrent(descriptor);
			if (record != null)
			{
				return _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Reading the preview record of [%s] failed.", descriptor);
		}
		return null;
	}

	/**
	 * Writes the preview to a new file and points the descriptor's record at it; the file of an
	 * older version is deleted. A current version already on disk is kept as it is.
	 */
	@Override
	public synchronized boolean cachePreview(RefCountedBitmap preview, PreviewDescriptor descriptor)
	{
		try
		{
			// Nothing is rewritten when the current version is on disk.
			if (findCurrent(descriptor) != null)
			{
				return true;
			}
			Bitmap bitmap = preview.getBitmap();
			if (bitmap == null)
			{
				return false;
			}

			_fileUtils.ensureDirExists(_directory);
			// A fresh random name never overwrites the file an existing record still points at.
			// That old file is deleted only once the record is saved.
			File file = _fileUtils.createFile(_directory, UUID.randomUUID().toString() + ".jpg");
			OutputStream out = _streamFactory.createFileOutputStream(file, false);
			boolean written;
			try
			{
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			}
			finally
			{
				// Closed even when compress throws. An IOException from close ends in the catch
				// below and returns false.
				out.close();
			}
			if (!written)
			{
				// A failed compress leaves no partial file behind.
				file.delete();
				return false;
			}

			// Looked up again because findCurrent returns null for an older version, whose row is
			// reused here.
			FolioPreviewRecord record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
					descriptor.dimensions.width, descriptor.dimensions.height);
			File staleFile = null;
			if (record == null)
			{
				record = new FolioPreviewRecord();
				record.folioId = descriptor.folio.getId();
				record.orientation = descriptor.orientation;
				record.width = descriptor.dimensions.width;
				record.height = descriptor.dimensions.height;
			}
			else
			{
				staleFile = record.cachedImageFile;
			}
			record.version = getVersion(descriptor);
			record.cachedImageFile = file;
			// Saved before the old file is deleted. If the save fails, the record still points at
			// a file that exists.
			_recordManager.save(record);

			// The equality check keeps the file just written from being deleted.
			if (staleFile != null && !staleFile.equals(file))
			{
				staleFile.delete();
			}
			return true;
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Writing the preview of [%s] failed.", descriptor);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Storing the preview record of [%s] failed.", descriptor);
		}
		return false;
	}

	@Override
	public synchronized boolean isCached(PreviewDescriptor descriptor)
	{
		try
		{
			return findCurrent(descriptor) != null;
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Reading the preview record of [%s] failed.", descriptor);
			return false;
		}
	}

	/**
	 * Deletes the files and records of every folio not in the given ones.
	 */
	@Override
	public synchronized void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException
	{
		Set<String> keepIds = new HashSet<String>(foliosToKeep.size());
		for (Folio folio : foliosToKeep)
		{
			keepIds.add(folio.getId());
		}

		try
		{
			for (FolioPreviewRecord record : _recordManager.list())
			{
				// Checked per record so a long trim stops promptly. Records already removed stay
				// removed.
				if (Thread.interrupted())
				{
					throw new InterruptedException();
				}
				if (!keepIds.contains(record.folioId))
				{
					// A record without a file is still removed.
					if (record.cachedImageFile != null)
					{
						record.cachedImageFile.delete();
					}
					_recordManager.delete(record);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Trimming the disk preview cache failed.");
		}
	}
}
