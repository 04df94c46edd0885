/*
 * Reads the stub server's sample folio with FolioXmlReader and checks the descriptors it builds,
 * then feeds hand-written broken manifests to the reader. The first test reads the folio, then
 * each article that has an index through readArticle, collecting overlay classes and checking that
 * every asset file named exists. Articles are stored by their index so raster, pdf and html can be
 * checked one by one afterwards. The second test writes successive Folio.xml versions into one
 * temporary folder and expects FolioReaderException for each.
 */
package com.adobe.symp15.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.AudioOverlay;
import com.adobe.symp15.foliomodel.ButtonOverlay;
import com.adobe.symp15.foliomodel.ChangeStateOverlayAction;
import com.adobe.symp15.foliomodel.HtmlAsset;
import com.adobe.symp15.foliomodel.HyperlinkOverlay;
import com.adobe.symp15.foliomodel.ImageOverlay;
import com.adobe.symp15.foliomodel.ImagePanOverlay;
import com.adobe.symp15.foliomodel.ImageSequenceOverlay;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.MatchOverlayBinding;
import com.adobe.symp15.foliomodel.MultiStateOverlay;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.OverlayActionGroup;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.PlaySlideshowOverlayAction;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.foliomodel.ScrollableFrameOverlay;
import com.adobe.symp15.foliomodel.StopOverlayAction;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.foliomodel.WebviewOverlay;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.DownloadPriority;
import com.adobe.symp15.model.vo.FolioDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sample folio of the stub server, read as the app reads a folio from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {
	private static final File SAMPLE = new File("stubs/server-data/folios/sample");

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Takes the reader from the application graph, so it is set up as the app sets it up.
	 */
	private static FolioXmlReader reader() {
		return MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
	}

	@Test
	public void sampleFolioReadsWhole() throws Exception {
		FolioXmlReader reader = reader();
		FolioDescriptor folio = reader.readFolio(SAMPLE);

		assertEquals("sample", folio.id);
		// Compared, not tested for equality: the sample's format must be at or above the minimum
		// the app parses.
		assertTrue(folio.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) >= 0);
		assertEquals(SupportedOrientations.BOTH, folio.orientation);
		assertEquals(new TargetDimension(1024, 768), folio.targetDimensions);
		assertEquals("main", folio.sectionDescriptors.get(0).name);
		assertEquals(4, folio.articleDescriptors.size());
		// The fourth descriptor, HTMLResources, has a null index, which the loop below uses to
		// skip it.
		ArticleDescriptor resources = folio.articleDescriptors.get(3);
		assertEquals("HTMLResources", resources.id);
		assertNull(resources.index);
		assertEquals(DownloadPriority.HIGH, folio.articleDescriptors.get(0).downloadPriority);

		// Every article fits the folio's orientations, and every file it names is there.
		Set<Class<?>> kinds = new HashSet<Class<?>>();
		// Sized for the three indexed articles; an index of 3 or more would throw
		// ArrayIndexOutOfBoundsException.
		ArticleDescriptor[] articles = new ArticleDescriptor[3];
		for (ArticleDescriptor part : folio.articleDescriptors) {
			if (part.index == null) {
				continue;
			}
			ArticleDescriptor article = reader.readArticle(part.root, folio);
			articles[article.index] = article;
			assertEquals(part.id, article.id);
			assertEquals("main", article.section);
			// For an enum constant, same and equal coincide.
			assertSame(folio.orientation, article.orientations);
			assertTrue(new File(part.root, article.tocThumbnail).isFile());
			// Both orientations are walked, so a file missing from landscape tiles alone still
			// fails the test.
			for (List<Tile> tiles : Arrays.asList(article.portraitTiles, article.landscapeTiles)) {
				for (Tile tile : tiles) {
					assertExists(tile.content);
					assertExists(tile.browseThumbnail);
					for (Overlay overlay : tile.overlays) {
						kinds.add(overlay.getClass());
					}
				}
			}
		}
		// one of each kind OverlayFactory renders
		assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(ImageOverlay.class, HyperlinkOverlay.class, ButtonOverlay.class,
				MultiStateOverlay.class, ScrollableFrameOverlay.class, ImagePanOverlay.class, ImageSequenceOverlay.class,
				VideoOverlay.class, AudioOverlay.class, WebviewOverlay.class)), kinds);

		// raster: vertical, tiles stacked down the article
		ArticleDescriptor raster = articles[0];
		assertEquals("raster", raster.id);
		assertEquals(LayoutType.VERTICAL, raster.portraitLayoutPolicy);
		assertTrue(raster.isPortraitSmoothscrolling);
		assertEquals(Integer.valueOf(2), raster.portraitPages);
		// Rect(left, top, right, bottom): the second 768 x 1024 page sits directly below the
		// first, from y 1024 to 2048.
		assertEquals(new Rect(0, 1024, 768, 2048), raster.portraitTiles.get(1).bounds);
		assertTrue(raster.portraitTiles.get(0).content instanceof RasterAsset);
		Map<String, Overlay> page1 = byId(raster.portraitTiles.get(0).overlays);
		Map<String, Overlay> page2 = byId(raster.portraitTiles.get(1).overlays);
		// Exact set comparisons, so any extra or missing overlay on either page fails.
		assertEquals(new HashSet<String>(Arrays.asList("photo", "link-pdf", "link-web", "link-about", "show-a", "show-b", "states",
				"slides", "slides_button_slide1", "slides_button_slide2", "slides_button_slide3")), page1.keySet());
		assertEquals(new HashSet<String>(Arrays.asList("frame", "pan", "spin", "video", "audio", "web")), page2.keySet());
		assertEquals(new HashSet<String>(Arrays.asList("photo", "link-pdf")), byId(raster.landscapeTiles.get(0).overlays).keySet());

		assertEquals("navto://pdf#1", ((HyperlinkOverlay) page1.get("link-pdf")).uri.toString());
		assertExists(((ButtonOverlay) page1.get("show-a")).portraitDownAsset);

		// a container with states: a multi-state overlay, children placed within it
		MultiStateOverlay states = (MultiStateOverlay) page1.get("states");
		// The comparison is ordered, so the states map must iterate in the manifest's order, "a"
		// before "b".
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(states.states.keySet().toArray()));
		// The same object: the default state is one of the map's entries, not a copy.
		assertSame(states.states.get("a"), states.defaultState);
		assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, states.swipeBehavior);
		assertEquals("state-b", states.states.get("b").portraitChildren.get(0).id);
		// The child's bounds start at (0, 0), relative to the container.
		assertEquals(new Rect(0, 0, 320, 240), states.states.get("b").portraitChildren.get(0).portraitBounds);

		// a slideshow: a state per slide (dots are button faces), auto-play, and a button per dot
		MultiStateOverlay slides = (MultiStateOverlay) page1.get("slides");
		assertEquals(Arrays.asList("slide1", "slide2", "slide3"), Arrays.asList(slides.states.keySet().toArray()));
		assertExists(((ImageOverlay) slides.states.get("slide2").portraitChildren.get(0)).portraitAsset);
		// get(1): the auto-play binding is the second binding, so this index depends on the order
		// in the manifest.
		OnEventOverlayBinding autoPlay = (OnEventOverlayBinding) slides.bindings.get(1);
		assertEquals(OnEventOverlayBinding.Type.ENTERVIEW, autoPlay.type);
		assertEquals(3000, ((PlaySlideshowOverlayAction) autoPlay.action).delayInMs);
		ButtonOverlay dot = (ButtonOverlay) page1.get("slides_button_slide2");
		// A 40 x 40 px dot whose top-left corner is at (540, 650), so right is 580 and bottom 690.
		assertEquals(new Rect(540, 650, 580, 690), dot.portraitBounds);
		// The click runs a group whose first action stops the slideshow and whose second changes
		// it to slide2.
		OverlayActionGroup click = (OverlayActionGroup) ((OnEventOverlayBinding) dot.bindings.get(0)).action;
		assertEquals("slides", ((StopOverlayAction) click.actions.get(0)).target);
		ChangeStateOverlayAction change = (ChangeStateOverlayAction) click.actions.get(1);
		assertEquals("slides", change.target);
		assertEquals("slide2", change.state);
		// The second binding matches the value "slide2"; SampleOverlaysTest relies on it when it
		// expects the dot to be pressed while slide2 shows.
		assertEquals("slide2", ((MatchOverlayBinding) dot.bindings.get(1)).valueToMatch);

		// a scrollable frame: its content three frames high, one chunk per frame height
		ScrollableFrameOverlay frame = (ScrollableFrameOverlay) page2.get("frame");
		assertTrue(frame.allowVerticalScroll);
		assertFalse(frame.allowHorizontalScroll);
		// 720 = 3 x 240, so each frame height is 240 px, which gives one column of three chunks.
		assertEquals(new Rect(0, 0, 320, 720), frame.portraitScrollableBounds);
		assertEquals(1, frame.portraitOverlayChunkGrid.length);
		// The grid is indexed [x][y][overlay]: one column, three rows, and one overlay named
		// frame1 to frame3 in each cell.
		assertEquals(3, frame.portraitOverlayChunkGrid[0].length);
		for (int y = 0; y < 3; y++) {
			assertEquals(1, frame.portraitOverlayChunkGrid[0][y].length);
			assertEquals("frame" + (y + 1), frame.portraitOverlayChunkGrid[0][y][0].id);
		}
		// Null rather than empty: the frame has no landscape grid.
		assertNull(frame.landscapeOverlayChunkGrid);

		assertEquals(4, ((ImageSequenceOverlay) page2.get("spin")).portraitAssets.size());
		// Media overlays name a file URI whose path must exist on disk.
		assertTrue(new File(((VideoOverlay) page2.get("video")).uri.getPath()).isFile());
		AudioOverlay audio = (AudioOverlay) page2.get("audio");
		assertTrue(audio.continuePlayingInBackground);
		assertTrue(new File(audio.uri.getPath()).isFile());
		assertExists(audio.portraitPauseAssets.get(0));
		assertTrue(new File(((WebviewOverlay) page2.get("web")).uri.getPath()).isFile());

		// pdf: horizontal, the pages of one PDF in order, raster thumbnails
		ArticleDescriptor pdf = articles[1];
		assertEquals(LayoutType.HORIZONTAL, pdf.landscapeLayoutPolicy);
		assertFalse(pdf.isLandscapeSmoothscrolling);
		Tile second = pdf.landscapeTiles.get(1);
		// Landscape tiles stand side by side: the second runs from x 1024 to 2048, 768 high.
		assertEquals(new Rect(1024, 0, 2048, 768), second.bounds);
		// The tiles' pageIndex values are 1 and 2 for the first and second tile, so the numbering
		// starts at 1.
		assertEquals(2, ((PdfAsset) second.content).pageIndex);
		assertEquals(1, ((PdfAsset) pdf.landscapeTiles.get(0).content).pageIndex);
		assertTrue(second.browseThumbnail instanceof RasterAsset);
		ImageOverlay logo = (ImageOverlay) second.overlays.get(0);
		assertTrue(logo.landscapeAsset instanceof PdfAsset);
		// An image overlay drawn from a PDF also names a thumbnail file, which must exist.
		assertExists(logo.landscapePdfThumbnail);

		// html
		ArticleDescriptor html = articles[2];
		assertTrue(html.portraitTiles.get(0).content instanceof HtmlAsset);
		assertTrue(html.isTrustedContent);
	}

	@Test
	public void malformedManifestsEndInFolioReaderException() throws Exception {
		FolioXmlReader reader = reader();
		// The folder starts empty, so the first readFolio finds no Folio.xml at all.
		File dir = _folder.newFolder("broken");

		// no manifest at all
		assertFails(reader, dir);
		// elements that don't close
		write(new File(dir, "Folio.xml"), "<folio id=\"broken\" formatVersion=\"1.7\" orientation=\"always\">"
				+ "<section name=\"main\"><article id=\"a\"></section>");
		// Each write replaces the whole file, so every case is read on its own.
		assertFails(reader, dir);
		// a required attribute missing
		write(new File(dir, "Folio.xml"), "<folio id=\"broken\" orientation=\"always\"/>");
		assertFails(reader, dir);
		// an unknown token
		write(new File(dir, "Folio.xml"), "<folio id=\"broken\" formatVersion=\"1.7\" orientation=\"sideways\"/>");
		assertFails(reader, dir);

		// an article with an overlay of an unknown kind
		write(new File(dir, "Article.xml"), "<article id=\"a\" formatVersion=\"1.7\"><overlays>"
				+ "<overlay type=\"hologram\" id=\"h\" portraitBounds=\"0,0,10,10\"/></overlays></article>");
		// readArticle is called inline because assertFails only covers readFolio; it reads
		// Article.xml with a null folio descriptor, and the unknown overlay type alone must make
		// it fail.
		try {
			reader.readArticle(dir, null);
			fail("FolioReaderException expected");
		} catch (FolioReaderException expected) {
		}
	}

	/**
	 * fail() throws AssertionError, which is not a FolioReaderException and so passes through the
	 * catch; any other exception also fails the test.
	 */
	private static void assertFails(FolioXmlReader reader, File dir) {
		try {
			reader.readFolio(dir);
			fail("FolioReaderException expected");
		} catch (FolioReaderException expected) {
		}
	}

	private static void assertExists(Asset asset) {
		// The message shows the asset's uri, or "null"; a null asset and a missing file both fail.
		assertTrue(String.valueOf(asset == null ? null : asset.uri), asset != null && new File(asset.uri.getPath()).isFile());
	}

	/**
	 * An overlay with a repeated id replaces the earlier one, so duplicates shrink the key set and
	 * fail the set comparisons.
	 */
	private static Map<String, Overlay> byId(List<Overlay> overlays) {
		Map<String, Overlay> map = new HashMap<String, Overlay>();
		for (Overlay overlay : overlays) {
			map.put(overlay.id, overlay);
		}
		return map;
	}

	/**
	 * Writes the text as UTF-8, replacing any earlier content; the stream is closed even if the
	 * write throws.
	 */
	private static void write(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
