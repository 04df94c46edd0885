package com.adobe.symp15.persistence;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.SharedPreferencesFactory;
import com.adobe.symp15.utils.Version;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton so every caller shares one set of injected collaborators; both upgrade paths read and
 * write the same "UpgradePrefs" store, which holds the stored viewer version and the one-time
 * cleanup flags.
 */
@Singleton
public class UpgradeHelper
{
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	
	//-------------------------------------------------------------------------
	public void upgradeViewer()
	{
		final Version newVersion = MainApplication.VIEWER_VERSION;
		// Falls back to 0.0.0 when no version was ever stored, which marks either a fresh install
		// or an upgrade from a viewer that predates this key.
		final Version oldVersion = getOldVersion();
		// Runs before the version comparison, so it is skipped only by its own flag, not by a
		// matching version.
		cleanUpLegacyViewerFoliosIfNeeded();
		//check if bundled content needs to be cleaned up
		boolean isContentProvidedByAbril;
		try
		{
			// The marker file's presence under assets/library is the only signal; a listing
			// failure counts as absent rather than aborting the upgrade.
			isContentProvidedByAbril = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
		}
		catch(IOException ex)
		{
			isContentProvidedByAbril = false;
		}
		if(isContentProvidedByAbril)
		{
			cleanUpAbrilFoliosIfNeeded();
		}		
		if(oldVersion.equals(newVersion) == false)
		{
			int comparisonResult;
			// 0.0.0 with no entitlement ticket is treated as a fresh install: nothing to migrate,
			// so only the current version is recorded.
			if (oldVersion.equals(new Version(0,0,0)) && oldPreferencesFound() == false) 
			{
				setCurrentVersion();
			} 
			else
			{
				// Anything older than 31.3 must re-register the device; e.g. 31.2.x compares below
				// and queues it, 31.3 does not.
				comparisonResult = oldVersion.compareTo(new Version(31,3));
				if(comparisonResult < 0)
					_entitlementService.queueReregisterDevice();
				// Independent of the check above, so an old enough version queues both
				// re-registration and authentication.
				comparisonResult = oldVersion.compareTo(new Version(31,4));
				if(comparisonResult < 0)
					_entitlementService.queueAuthenticate();
				// Stored only after the work is queued, so the next launch sees equal versions and
				// skips this block.
				setCurrentVersion();
			}
		}
	}
	
	/**
	 * Runs on the background executor; the done flag is written only after all three folders are
	 * handled, so a run cut short repeats on a later launch.
	 */
	protected Runnable _cleanUpLegacyFolios = new Runnable()
	{
		
		//-------------------------------------------------------------------------
		/** 
		 * Code that is called to clean up folios installed with an old version of the viewer.
		 * Sets a pref value to indicate that this operation has been performed, to prevent
		 * multiple attempts.
		 */
		@Override
		public void run()
		{
			final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
			//remove old downloaded folio file folders
			final File appExternalRoot = MainApplication.getAppContext().getExternalFilesDir(null);
			String[] dirs = {".library", ".previews", ".temp"};
			for(int i = 0; i < dirs.length; i++)
			{
				String relativePath = dirs[i];
				// Missing directories are skipped, so running this on a clean install does
				// nothing.
				File currentDir = _fileUtils.createFile(appExternalRoot, relativePath);
				//make sure this can't be a file and have the same name and remove recursively if it's a directory
				if(currentDir.exists() && currentDir.isDirectory())
					_fileUtils.recursiveDelete(currentDir, null);
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("cleanUpLegacyFoliosDone", true);
			edit.apply();
		}
	};
	
	/**
	 * Deletes the whole external files and cache directories, not just folio folders, so anything
	 * else stored there is lost as well.
	 */
	protected Runnable _cleanUpAbrilFolios = new Runnable()
	{
		
		//-------------------------------------------------------------------------
		/**
		 * Code that is called to clean up previously installed content from the
		 * app's external files and cache directories. Sets a pref value to indicate that
		 * this operation has been performed, to prevent multiple attempts.
		 */
		@Override
		public void run()
		{
			final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
			final File appExternalRoot = MainApplication.getAppContext().getExternalFilesDir(null);
			final File appInternalRoot = MainApplication.getAppContext().getCacheDir();
			//completely remove the external files directory
			_fileUtils.recursiveDelete(appExternalRoot, null);
			//completely remove the cache directory
			_fileUtils.recursiveDelete(appInternalRoot, null);
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("cleanUpAbrilFoliosDone", true);
			edit.apply();
		}
	};
	
	//-------------------------------------------------------------------------
	/** 
	 * Deletes folio files that were installed by an older version of the viewer, if they are found.
	 */
	protected void cleanUpLegacyViewerFoliosIfNeeded()
	{
		//check flag and return if already done
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		boolean cleanUpDone = prefs.getBoolean("cleanUpLegacyFoliosDone", false);
		if(cleanUpDone)
			return;
		// The flag is set by the runnable itself, not here, so two calls before it finishes can
		// queue the cleanup twice.
		_backgroundExecutor.execute(_cleanUpLegacyFolios);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Deletes previously installed content and cached files, if not already done.
	 */		
	protected void cleanUpAbrilFoliosIfNeeded()
	{
		//check flag and return if already done
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		boolean cleanUpDone = prefs.getBoolean("cleanUpAbrilFoliosDone", false);
		if(cleanUpDone)
			return;
		_backgroundExecutor.execute(_cleanUpAbrilFolios);
	}
	
	//-------------------------------------------------------------------------
	private boolean oldPreferencesFound()
	{
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
		return prefs.getString("entitlementTicket", null) != null;
	}
	
	//-------------------------------------------------------------------------
	private Version getOldVersion()
	{
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		return Version.fromString(prefs.getString("oldViewerVersion", "0.0.0"));
	}
	
	//-------------------------------------------------------------------------
	private void setCurrentVersion()
	{
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
		edit.apply();
	}
	
	public UpgradeHelper()
	{}
	
	//-------------------------------------------------------------------------
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		//update database upgrade when the db version increases. 
		//Set up a series of ifs such that each tests against the highest
		//possible version allowed. Ie, if(oldVersion < 2) == database v1,
		//the oldest possible existing version.
		if(oldVersion < 2)
		{
			//convert the article and otherfoliopart tables to use
			//localStorageId as the primary key
			if(tableExists(db, "article"))
			{
				db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				// SELECT * copies by column position, so the column list in article_temp must keep
				// the exact order and count of the existing article table.
				db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				db.execSQL("DROP TABLE `article`;");
				// SQLite cannot change a primary key in place, hence create, copy, drop, rename;
				// rows with duplicate localStorageId values would make the insert fail.
				db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
			}
			if(tableExists(db, "otherfoliopart"))
			{
				db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				db.execSQL("DROP TABLE `otherfoliopart`;");
				db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}
			// Dropped rather than migrated; any pending part downloads are discarded.
			db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}
		if(oldVersion < 3)
		{
			// Every ALTER is guarded because a table may never have been created; ALTER on a
			// missing table would throw.
			if(tableExists(db, "folio"))
			{
				db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
				db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
			}
		}
		if(oldVersion < 4)
		{
			if (tableExists(db, "article")) {
				db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}
			if(tableExists(db, "folio"))
			{	
				db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
				// Only installed folios (installedVersion above -1) get a value; rows with isFree
				// neither 1 nor 0 end up NULL because the CASE has no ELSE.
				db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
			}
		}
		if(oldVersion < 5)
		{
			if(tableExists(db, "folio"))
			{
				db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
				db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
			}
		}
		
		if(oldVersion < 6) 
		{
			if(tableExists(db, "folio"))
			{
				db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
				// Existing rows get 1 because the new column would otherwise be NULL for them.
				db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;"); //default to persisting, for consistency - files aren't removed if not explicitly marked by this flag
				db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
				// Uninstalled folios keep no path, so volumeId is filled only for installed ones
				// in the next statement.
				db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;"); //reset path to null for uninstalled content
				db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;"); //default to internal, for consistency
			}
			if(tableExists(db, "article"))
			{
				db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `article` SET `shouldPersist` = 1;"); //default to persisting, for consistency - files aren't removed if not explicitly marked by this flag
				db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
			}
			if(tableExists(db, "section"))
			{
				db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `section` SET `shouldPersist` = 1;"); //default to persisting, for consistency - files aren't removed if not explicitly marked by this flag
				db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
			}
			if(tableExists(db, "otherfoliopart"))
			{
				db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;"); //default to persisting, for consistency - files aren't removed if not explicitly marked by this flag
				db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
			}
		}
		
		//check if bundled content needs to be cleaned up
		boolean isContentProvidedByAbril;
		try
		{
			// Same asset marker test as in upgradeViewer; here it decides whether content tables
			// are dropped.
			isContentProvidedByAbril = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
		}
		catch(IOException ex)
		{
			isContentProvidedByAbril = false;
		}
		
		// Tables are dropped, not recreated; this step relies on table creation happening
		// elsewhere after the upgrade.
		if(oldVersion < 7)
		{
			if(isContentProvidedByAbril)
			{
				db.execSQL("DROP TABLE IF EXISTS `folio`;");
				db.execSQL("DROP TABLE IF EXISTS `article`;");
				db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
				db.execSQL("DROP TABLE IF EXISTS `section`;");
				db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
				db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
				db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
				db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
				db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
				db.execSQL("DROP TABLE IF EXISTS `subscription`;");
				db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
			}
		}
	}
	
	//-------------------------------------------------------------------------
	private boolean tableExists(SQLiteDatabase db, String tableName)
	{
		// Matches on name only, so an index or view with the same name also counts as existing.
		Cursor results = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
		// The cursor is closed on both paths; a null cursor is reported as a missing table.
		if (results != null) 
		{
			if (results.getCount() > 0) 
			{
				results.close();
				return true;
			}
			results.close();
		}
		return false;
	}
	
}
