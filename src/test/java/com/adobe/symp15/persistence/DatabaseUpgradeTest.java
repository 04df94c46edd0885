/*
 * Writes a version-1 database by hand at the path the app opens. It has a table per model type and
 * rows for two folios, one section, two articles and one other part, and is then marked version 1
 * and closed. Asking LibraryModel for its folios makes the app open that file through its own
 * helper, which sees the lower version and upgrades it. The assertions then check that stored
 * values came through and that links between rows still resolve by local storage id. They also
 * check the values the upgrade fills in for an installed folio but not for one never downloaded.
 */
package com.adobe.symp15.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.OtherFolioPart;
import com.adobe.symp15.model.ScrollPosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The database an older install left (version 1: articles and other parts not yet keyed by their
 * local storage id, none of the columns later versions added) is upgraded when the app first opens
 * it, and the library loads its folios.
 * <p>
 * The app opens its database once per process (ORMLite's OpenHelperManager keeps the helper), and
 * tests of one Robolectric sandbox share that process state. The extra instrumented package gives
 * this test a sandbox of its own, so the app opens the database here first, as it does on its
 * first start after an update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.j256.ormlite.android.apptools")
public class DatabaseUpgradeTest {

    /**
     * Removes the migrated folios so no stored rows remain after the test.
     */
    @After
    public void forgetFolios() throws Exception {
        TestHost.forgetFolios();
    }

    @Test
    public void theFoliosOfAnOlderInstallLoadAfterTheUpgrade() throws Exception {
        // getDatabasePath gives the file the app's helper opens under this name, so the hand-made
        // database is the one it finds.
        File file = MainApplication.getAppContext().getDatabasePath("com.adobe.symp15.db");
        // The databases directory may not exist yet in a fresh sandbox, and opening a file in a
        // missing directory fails.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `folio` (`id` VARCHAR , `productId` VARCHAR , `issueId` VARCHAR , `magazineTitle` VARCHAR , `folioNumber` VARCHAR , `description` TEXT , `filter` VARCHAR , `subpath` VARCHAR , `price` VARCHAR , `isFree` SMALLINT , `entitlementType` VARCHAR , `subscriberId` VARCHAR , `subscriberType` VARCHAR , `coverDate` VARCHAR , `date` VARCHAR , `lastUpdated` VARCHAR , `formatVersion` BLOB , `targetViewerVersion` BLOB , `targetDimensions` BLOB , `orientation` VARCHAR , `isRightBinding` SMALLINT , `hasSections` SMALLINT , `downloadSize` BIGINT , `landscapePreviewVersion` INTEGER , `portraitPreviewVersion` INTEGER , `scrollPosition` BLOB , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localRoot` BLOB , `localStorageId` VARCHAR , PRIMARY KEY (`localStorageId`) );");
        // Sections already had a local storage key and are unique by name within a folio.
        old.execSQL("CREATE TABLE `section` (`name` VARCHAR , `landscapePreview` VARCHAR , `portraitPreview` VARCHAR , `folioId` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localRoot` BLOB , `localStorageId` VARCHAR , PRIMARY KEY (`localStorageId`) , UNIQUE (`name`,`folioId`) );");
        // The columns UpgradeHelper copies into its new tables, in their order, keyed as yet by nothing.
        old.execSQL("CREATE TABLE `article` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB );");
        // Other parts carry the same part columns as articles, with no key either.
        old.execSQL("CREATE TABLE `otherfoliopart` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB );");

        // An installed, free folio: the checks below expect the upgrade to give it the download
        // entitlement "free" and the volume "internal".
        ContentValues installed = new ContentValues();
        installed.put("localStorageId", "f1");
        installed.put("id", "old-issue");
        installed.put("magazineTitle", "Old Magazine");
        installed.put("isFree", 1);
        installed.put("installedVersion", 2);
        installed.put("isInstalled", 1);
        // Serializable fields are stored as Java-serialized BLOBs; this scroll position is read
        // back with focus index 1.
        installed.put("scrollPosition", serialized(new ScrollPosition(768, 1, 1, 1)));
        installed.put("localRoot", serialized(new File("/sdcard/folios/f1")));
        old.insert("folio", null, installed);
        ContentValues listed = new ContentValues();
        listed.put("localStorageId", "f2");
        listed.put("id", "not-downloaded");
        listed.put("isFree", 0);
        listed.put("entitlementType", "purchase");
        // An installed version of -1 marks a folio never downloaded; after the upgrade it has
        // neither an entitlement type nor a volume.
        listed.put("installedVersion", -1);
        listed.put("scrollPosition", serialized(ScrollPosition.BEGINNING));
        listed.put("localRoot", serialized(new File("/sdcard/folios/f2")));
        old.insert("folio", null, listed);
        ContentValues section = new ContentValues();
        section.put("localStorageId", "s1");
        section.put("name", "main");
        // folioId holds the folio's local storage id "f1", not its catalogue id "old-issue".
        section.put("folioId", "f1");
        old.insert("section", null, section);
        for (int index = 0; index < 2; index++) {
            ContentValues article = new ContentValues();
            article.put("localStorageId", "a" + index);
            article.put("id", "article" + index);
            article.put("title", "Article " + index);
            // index is an SQL keyword, so the key is back-quoted; insert puts ContentValues keys
            // into the column list as written.
            article.put("`index`", index);
            article.put("folioId", "f1");
            // An article's section column holds the section's local storage id.
            article.put("section", "s1");
            article.put("articleScrollPosition", serialized(ScrollPosition.BEGINNING));
            old.insert("article", null, article);
        }
        ContentValues resources = new ContentValues();
        resources.put("localStorageId", "p1");
        resources.put("id", "HTMLResources");
        resources.put("folioId", "f1");
        resources.put("section", "s1");
        old.insert("otherfoliopart", null, resources);
        // setVersion writes SQLite's user_version; on open the helper compares it with the app's
        // schema version and upgrades when it is lower. Closing releases the file before the app
        // opens it.
        old.setVersion(1);
        old.close();

        // The library's first look at the folios opens the database, which upgrades it.
        LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        assertEquals(2, library.getFolios().size());

        // The model's map is keyed by catalogue id, not by local storage id.
        Folio folio = library.getFolios().get("old-issue");
        assertEquals("Old Magazine", folio.getMagazineTitle());
        assertEquals(2, folio.getInstalledVersion());
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        assertEquals("free", folio.getDownloadEntitlementType());
        assertEquals("internal", folio.getVolumeId());
        // The migrated folio and its articles both come back marked for persistence.
        assertTrue(folio.shouldPersist());
        assertEquals(2, folio.getArticles().size());
        // Index 1 is the second article inserted, titled "Article 1".
        Article second = folio.getArticles().get(1);
        assertEquals("Article 1", second.getTitle());
        assertTrue(second.shouldPersist());
        // The section reference "s1" resolves to the section named main, which both the article
        // and the HTMLResources part belong to.
        assertSame(folio.getSections().get("main"), second.getSection());
        assertTrue(second.getSection().getPartsMap().get("HTMLResources") instanceof OtherFolioPart);

        Folio notDownloaded = library.getFolios().get("not-downloaded");
        assertNull(notDownloaded.getDownloadEntitlementType());
        assertNull(notDownloaded.getVolumeId());
        // The -1 written above survives, so the folio still counts as not installed.
        assertFalse(notDownloaded.getInstalledVersion() > -1);
    }

    /** A value as the database keeps a serializable field: its Java serialization. */
    private static byte[] serialized(Serializable value) throws Exception {
        // ObjectOutputStream writes its stream header before the object; close flushes both into
        // the buffer before it is read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        return bytes.toByteArray();
    }
}
