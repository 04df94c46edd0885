package com.adobe.symp15.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;

/**
 * A PDF page goes from the folio's XML through RendererFactory, PdfAssetRenderer, the MuPDF
 * library and MuPDFCore (its native part played by the ShadowMuPDFCore stand-in) and comes back as
 * a page bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAssetRendererTest {

    @Test
    public void theSecondTileOfAPaginatedArticleDrawsTheSecondPage() throws Exception {
        // The sample folio's PDF article: two tiles on one PDF of 768 x 1024 pt pages, the second
        // page filled with yellow
        File sample = new File("stubs/server-data/folios/sample");

        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        FolioXmlReader reader = graph.get(FolioXmlReader.class);
        FolioFactory folioFactory = graph.get(FolioFactory.class);
        FolioDescriptor folioDescriptor = reader.readFolio(sample);
        Folio folio = folioFactory.createFolio(folioDescriptor);
        Article article = folioFactory.createArticle(reader.readArticle(new File(sample, "pdf"), folioDescriptor), folio);

        AbstractRenderer renderer = graph.get(RendererFactory.class).rendererForAsset(article,
                (PdfAsset) article.getPortraitTiles().get(1).content);
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_VIEWPORT,
                IContentLifecycle.LifecycleState.IN_VIEW, 0));
        // A 768 x 1024 pt page at 0.25 gives 192 x 256 px, the bitmap size checked below.
        renderer.setScalingFactor(0.25f, 0.25f);

        // The render is asynchronous. The 30 s bound makes a render that never finishes fail the
        // test instead of blocking it.
        RefCountedBitmap page = renderer.renderAsync(null).get(30, TimeUnit.SECONDS);

        assertNotNull(page);
        Bitmap bitmap = page.getBitmap();
        assertEquals(192, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());
        // The centre (96, 128) and the last pixel (191, 255) both carry the page's fill colour, so
        // the full page was drawn at the scaled size.
        assertEquals(0xffe6c828, bitmap.getPixel(96, 128));
        assertEquals(0xffe6c828, bitmap.getPixel(191, 255));
        // The bitmap is reference-counted: release it, then unload the renderer.
        page.release();
        renderer.unload();
    }
}
