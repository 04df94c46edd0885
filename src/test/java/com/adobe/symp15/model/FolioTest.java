/*
 * Builds a folio with FolioFactory from a descriptor whose parts are out of order, stores it, and
 * reads it back through the DAOs after their object caches are cleared, so the read comes from the
 * rows alone. The reloaded folio then gets a partial descriptor through updateWith. That call
 * takes the folio's own ModificationKey, returns whether anything changed and dispatches the
 * changes on the folio's changed signal. Last, unpersist is checked to remove the section and part
 * rows along with the folio.
 */
package com.adobe.symp15.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.ModificationKey;
import com.adobe.symp15.utils.Version;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioTest
{
	/** Takes the folio out of the shared database also when the test stops short of its own unpersist. */
	@After
	public void forgetFolios() throws Exception
	{
		TestHost.forgetFolios();
	}

	@Test
	public void folioIsStoredReadBackAndUpdatedWithAPartialDescriptor() throws Exception
	{
		FolioFactory factory = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class);
		Folio folio = factory.createFolio(descriptor());

		// Articles come in reading order whatever the descriptor's order; each part is in its section.
		assertEquals("a1", folio.getArticles().get(0).getId());
		assertEquals("a2", folio.getArticles().get(1).getId());
		Section main = folio.getSections().get("main");
		// Three parts: the two articles and HTMLResources, which has no index or title.
		assertEquals(3, main.getPartsMap().size());
		assertSame(main, folio.getArticles().get(1).getSection());

		folio.persist();
		// Right after persist, the DAO's object cache answers with the very same instance.
		assertSame(folio, Folio.getDao().queryForId(folio.getLocalStorageId()));

		// Dropped from the object cache, the folio comes back from the rows alone.
		Folio.getDao().clearObjectCache();
		// All four caches are cleared; a stale one would hand back an already-built object instead
		// of one rebuilt from its row.
		Section.getDao().clearObjectCache();
		Article.getDao().clearObjectCache();
		OtherFolioPart.getDao().clearObjectCache();
		Folio loaded = Folio.getDao().queryForId(folio.getLocalStorageId());
		assertNotSame(folio, loaded);
		assertEquals("f1", loaded.getId());
		assertEquals("com.example.f1", loaded.getProductId());
		assertEquals(new Version(1, 7), loaded.getFormatVersion());
		assertEquals(new TargetDimension(1024, 768), loaded.getTargetDimensions());
		assertSame(SupportedOrientations.BOTH, loaded.getSupportedOrientations());
		assertEquals(3, loaded.getCurrentServerVersion());
		// The descriptor set no scroll position, and BEGINNING is what comes back from the rows.
		assertEquals(ScrollPosition.BEGINNING, loaded.getScrollPosition());
		Article first = loaded.getArticles().get(0);
		assertEquals("a1", first.getId());
		assertEquals("Cover", first.getTitle());
		assertEquals("a2", loaded.getArticles().get(1).getId());
		// Back references are rebuilt too: the article points at this loaded folio and its loaded
		// section, not at the first instances.
		assertSame(loaded, first.getFolio());
		Section loadedMain = loaded.getSections().get("main");
		assertSame(loadedMain, first.getSection());
		assertSame(first, loadedMain.getPartsMap().get("a1"));
		assertTrue(loadedMain.getPartsMap().get("HTMLResources") instanceof OtherFolioPart);

		// A partial descriptor changes only what it carries and reports it to listeners.
		final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Folio>> data)
			{
				changes.addAll(data);
			}
		};
		loaded.getChangedSignal().add(handler);
		// updateWith is given the key the folio itself holds; the checks below show that a new key
		// is refused.
		ModificationKey key = loaded.modificationKey;
		FolioDescriptor delta = new FolioDescriptor();
		delta.id = "f1";
		// Only id and entitlementType are set; every other field of the delta stays null.
		delta.entitlementType = "receipt";

		assertTrue(loaded.updateWith(key, delta));
		assertEquals(1, changes.size());
		PropertyChange<Folio> change = changes.get(0);
		assertSame(loaded, change.getChangedObject());
		assertEquals("entitlementType", change.getPropertyName());
		// The old value is null because the first descriptor never set an entitlement type.
		assertNull(change.getOldValue());
		assertEquals("receipt", change.getNewValue());
		assertEquals("receipt", loaded.getEntitlementType());
		// The delta's null magazine title did not overwrite the stored one.
		assertEquals("Issue 1", loaded.getMagazineTitle());

		// The same again changes nothing and tells nobody.
		assertFalse(loaded.updateWith(key, delta));
		assertEquals(1, changes.size());

		// Neither another folio's descriptor nor a stranger's key is accepted.
		delta.id = "f2";
		try
		{
			loaded.updateWith(key, delta);
			fail("a descriptor of another folio was applied");
		}
		catch (IllegalArgumentException expected)
		{
		}
		delta.id = "f1";
		try
		{
			loaded.updateWith(new ModificationKey(), delta);
			fail("an unknown key was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}

		// Deleting the folio deletes its sections and parts too (and leaves the shared database clean).
		loaded.unpersist();
		assertNull(Folio.getDao().queryForId(loaded.getLocalStorageId()));
		// queryForEq with the folio object matches rows whose foreign folioId column refers to it.
		assertTrue(Section.getDao().queryForEq("folioId", loaded).isEmpty());
		assertTrue(Article.getDao().queryForEq("folioId", loaded).isEmpty());
		assertTrue(OtherFolioPart.getDao().queryForEq("folioId", loaded).isEmpty());
	}

	private static FolioDescriptor descriptor()
	{
		FolioDescriptor folio = new FolioDescriptor();
		folio.id = "f1";
		folio.productId = "com.example.f1";
		folio.magazineTitle = "Issue 1";
		folio.serverVersion = 3;
		folio.formatVersion = new Version(1, 7);
		folio.targetDimensions = new TargetDimension(1024, 768);
		folio.orientation = SupportedOrientations.BOTH;
		SectionDescriptor section = new SectionDescriptor();
		section.name = "main";
		section.serverVersion = 3;
		folio.sectionDescriptors.add(section);
		// a2 is added before a1 so the test can show the factory orders articles by index.
		folio.articleDescriptors.add(part("a2", 1, "Story"));
		folio.articleDescriptors.add(part("a1", 0, "Cover"));
		folio.articleDescriptors.add(part("HTMLResources", null, null));
		return folio;
	}

	private static ArticleDescriptor part(String id, Integer index, String title)
	{
		ArticleDescriptor part = new ArticleDescriptor();
		part.id = id;
		part.index = index;
		part.title = title;
		part.section = "main";
		part.serverVersion = 3;
		return part;
	}
}
