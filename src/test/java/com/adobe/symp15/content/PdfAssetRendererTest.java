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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;

/**
 * A PDF page goes through RendererFactory, PdfAssetRenderer, the MuPDF library and MuPDFCore
 * (its native part played by the ShadowMuPDFCore stand-in) and comes back as a page bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAssetRendererTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void pdfPageRendersToItsBitmap() throws Exception {
        // 200 x 300 pt page: a blue box in the upper half, a red box in the lower half, white between
        File pdf = _folder.newFile("two-boxes.pdf");
        InputStream in = getClass().getResourceAsStream("/com/adobe/symp15/pdf/two-boxes.pdf");
        Files.copy(in, pdf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        in.close();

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
                new PdfAsset(Uri.fromFile(pdf), 1, new Dimension(200, 300)));
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_VIEWPORT,
                IContentLifecycle.LifecycleState.IN_VIEW, 0));
        renderer.setScalingFactor(1.0f, 1.0f);

        RefCountedBitmap page = renderer.renderAsync(null).get(30, TimeUnit.SECONDS);

        assertNotNull(page);
        Bitmap bitmap = page.getBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        assertEquals(0xff0000ff, bitmap.getPixel(100, 70));
        assertEquals(0xffffffff, bitmap.getPixel(100, 150));
        assertEquals(0xffff0000, bitmap.getPixel(100, 230));
        page.release();
        renderer.unload();
    }
}
