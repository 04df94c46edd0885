/*
 * Builds the displayable content for a folio tile by checking the runtime type of the tile's
 * content asset and handing it to a raster, PDF or HTML builder. The raster and PDF builders stack
 * a thumbnail view behind the full asset view inside a CrossfadeView, and the PDF builder adds a
 * viewport layer as well. Renderers come from the injected RendererFactory, and every view
 * receives the shared SignalFactory. A null tile, or content of any other type, yields null.
 */
package com.adobe.symp15.content;

import static com.adobe.symp15.content.LoadPriority.ContentType.TILE_BACKGROUND;
import static com.adobe.symp15.content.LoadPriority.ContentType.TILE_FOREGROUND;
import static com.adobe.symp15.content.LoadPriority.ContentType.TILE_VIEWPORT;

import android.content.Context;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.HtmlAsset;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * Does nothing itself; the injected fields are assigned after construction, so they are still
     * null here.
     */
    @Inject
    public ContentFactory() {
    }

    /**
     * Returns null when the tile is null or its content is not a raster, PDF or HTML asset, so
     * callers must handle a null result.
     */
    public IContent contentForTile(final Article article, final Tile tile, final Context context) {
        IContent content = null;

        if (tile != null) {
            final RasterAsset browseThumbnail;
            // instanceof is false for null, so a missing thumbnail, or one that is not a raster
            // asset, is treated as no thumbnail.
            if (tile.browseThumbnail instanceof RasterAsset) {
                browseThumbnail = (RasterAsset) tile.browseThumbnail;
            } else {
                browseThumbnail = null;
            }

            if (tile.content instanceof RasterAsset) {
                content = contentForRasterAsset(article, (RasterAsset) tile.content, browseThumbnail, context);
            } else if (tile.content instanceof PdfAsset) {
                content = contentForPdfAsset(article, (PdfAsset) tile.content, browseThumbnail, context);
            } else if (tile.content instanceof HtmlAsset) {
                content = contentForHtmlAsset(article, (HtmlAsset) tile.content, browseThumbnail, context);
            }
        }

        return content;
    }

    private CrossfadeView contentForRasterAsset(final Article article, final RasterAsset asset, final RasterAsset browseThumbnail, final Context context) {
        // The thumbnail layer is optional for raster content: with no thumbnail, null is passed as
        // the background view.
        final AssetView thumbView = browseThumbnail == null ? null : new AssetView(context, browseThumbnail, _rendererFactory.rendererForAsset(article, browseThumbnail), TILE_BACKGROUND, _signalFactory);
        final AssetView fullView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), TILE_FOREGROUND, _signalFactory);

        // Raster content has no viewport layer, so null is passed in that slot.
        return new CrossfadeView(context, TILE_BACKGROUND, thumbView, fullView, null, _signalFactory, -1);
    }

    private CrossfadeView contentForPdfAsset(final Article article, final PdfAsset asset, final RasterAsset browseThumbnail, final Context context) {
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(), browseThumbnail.uri.toString());

        // Builds three views from the PDF: the thumbnail as background, then two views of the same
        // asset whose renderers differ only in the last flag of rendererForPdfAsset, tagged
        // TILE_FOREGROUND and TILE_VIEWPORT.
        final AssetView thumbView = new AssetView(context, browseThumbnail, _rendererFactory.rendererForAsset(article, browseThumbnail), TILE_BACKGROUND, _signalFactory);
        final AssetView fullView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, false), TILE_FOREGROUND, _signalFactory);
        final AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, true), TILE_VIEWPORT, _signalFactory);

        return new CrossfadeView(context, TILE_BACKGROUND, thumbView, fullView, viewportView, _signalFactory, -1);
    }

    private IContent contentForHtmlAsset(final Article article, final HtmlAsset asset, final RasterAsset browseThumbnail, final Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

        // HTML content ignores the thumbnail and skips the crossfade, so it returns a single view
        // that takes the article's named anchor, its trusted-content flag and the activity
        // lifecycle service.
        return new HtmlAssetView(context, asset, TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);
    }

}
