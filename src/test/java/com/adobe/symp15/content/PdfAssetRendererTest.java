package com.adobe.symp15.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;

/**
 * A PDF page goes through RendererFactory, PdfAssetRenderer, the MuPDF library and MuPDFCore
 * (its native part played by the ShadowMuPDFCore stand-in) and comes back as a page bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAssetRendererTest {

    @Test
    public void pdfPageRendersToItsBitmap() throws Exception {
        // The sample folio's PDF article: 768 x 1024 pt pages, the second one filled with yellow
        File pdf = new File("stubs/server-data/folios/sample/pdf/pages.pdf");

        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        FolioFactory folioFactory = graph.get(FolioFactory.class);
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        folioDescriptor.id = "pdf-folio";
        Folio folio = folioFactory.createFolio(folioDescriptor);
        ArticleDescriptor articleDescriptor = new ArticleDescriptor();
        articleDescriptor.id = "pdf-article";
        articleDescriptor.index = 0;
        Article article = folioFactory.createArticle(articleDescriptor, folio);

        AbstractRenderer renderer = graph.get(RendererFactory.class).rendererForAsset(article,
                new PdfAsset(Uri.fromFile(pdf), 2, new Dimension(768, 1024)));
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_VIEWPORT,
                IContentLifecycle.LifecycleState.IN_VIEW, 0));
        renderer.setScalingFactor(0.25f, 0.25f);

        RefCountedBitmap page = renderer.renderAsync(null).get(30, TimeUnit.SECONDS);

        assertNotNull(page);
        Bitmap bitmap = page.getBitmap();
        assertEquals(192, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());
        assertEquals(0xffe6c828, bitmap.getPixel(96, 128));
        assertEquals(0xffe6c828, bitmap.getPixel(191, 255));
        page.release();
        renderer.unload();
    }
}
