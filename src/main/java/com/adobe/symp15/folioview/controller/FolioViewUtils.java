/*
 * Resolves which orientation a folio or article is shown in and returns the matching portrait or
 * landscape variant of its bounds, tiles, page count, layout policy, smooth-scrolling flag and
 * dimensions. Every article method derives orientation from the article's folio through
 * getCurrentFolioOrientation, so all of them flip together when that result changes. Only folios
 * supporting both orientations consult the device, through the statically injected DeviceUtils.
 */
package com.adobe.symp15.folioview.controller;

import android.graphics.Rect;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HtmlAsset;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {

    @Inject
    public FolioViewUtils() {
    }

    /**
     * Filled by static injection rather than by the constructor, so it is shared by every instance
     * and is only read when a folio supports both orientations.
     */
    @Inject
    static DeviceUtils _deviceUtils;

    public Orientation getCurrentFolioOrientation(Folio folio) {
        Orientation orientation = Orientation.PORTRAIT;
        // Any supported-orientations value other than BOTH or LANDSCAPE_ONLY leaves the PORTRAIT
        // default, so LANDSCAPE_ONLY ignores the device and everything else is portrait-locked.
        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            orientation = _deviceUtils.getCurrentOrientation();
        } else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            orientation = Orientation.LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Determines which bounds to return based on current orientation
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
        // Any orientation that is not PORTRAIT selects the landscape bounds.
        return(orientation==Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }

    /**
     * An article has no orientation of its own here; it always follows its folio's current
     * orientation.
     */
    public Orientation getArticleOrientation(Article article) {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        return getArticleOrientation(article) == Orientation.PORTRAIT;
    }

    public Dimension getCurrentFolioDimensions(Folio folio) {
        TargetDimension td = folio.getTargetDimensions();
        Dimension retVal;
        Orientation orientation = getCurrentFolioOrientation(folio);
        // Portrait puts the narrow dimension first and landscape swaps the pair; e.g. a target of
        // narrow 768 and wide 1024 yields (768, 1024) in portrait and (1024, 768) in landscape.
        if (orientation == Orientation.PORTRAIT) {
            retVal = new Dimension(td.narrowDimension, td.wideDimension);
        } else {
            retVal = new Dimension(td.wideDimension, td.narrowDimension);
        }
        return retVal;
    }

    public List<Tile> getCurrentArticleTiles(Article article) {
        if (articleIsPortrait(article)) {
            return article.getPortraitTiles();
        } else {
            return article.getLandscapeTiles();
        }
    }

    public int getCurrentArticleNumberOfPages(Article article) {
        int retval = -1;
        if (articleIsPortrait(article)) {
            retval = article.getPortraitPages();
            // A stored count of -1 means no page count was given, so the tile count is used
            // instead; if the tile list is also null the result stays -1.
            if (retval == -1) {
                List<Tile> tiles = article.getPortraitTiles();
                if (tiles != null) {
                    retval = tiles.size();
                }
            }
        } else {
            retval = article.getLandscapePages();
            if (retval == -1) {
                List<Tile> tiles = article.getLandscapeTiles();
                if (tiles != null) {
                    retval = tiles.size();
                }
            }
        }

        return retval;
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article) {
        if (articleIsPortrait(article)) {
            return article.getPortraitLayoutPolicy();
        } else {
            return article.getLandscapeLayoutPolicy();
        }
    }

    public boolean isCurrentArticleSmoothscrolling(Article article) {
        if (articleIsPortrait(article)) {
            return article.isPortraitSmoothscrolling();
        } else {
            return article.isLandscapeSmoothscrolling();
        }
    }

    public Dimension getCurrentArticleDimensions(Article article) {
        TargetDimension td = article.getTargetDimensions();
        Dimension retVal;

        if (articleIsPortrait(article)) {
            retVal = new Dimension(td.narrowDimension, td.wideDimension);
        } else {
            retVal = new Dimension(td.wideDimension, td.narrowDimension);
        }
        return retVal;
    }

    /*
     * Returns true if any tile of the current article has HTML content
     */
    public boolean isCurrentArticleHTML(Article article) {
        List<Tile> tiles = getCurrentArticleTiles(article);

        // A null tile list counts as no HTML content, and the loop stops at the first HtmlAsset
        // tile found.
        if (tiles != null) {
            for (Tile tile : tiles) {
                if (tile.content instanceof HtmlAsset) {
                    return true;
                }
            }
        }

        return false;
    }
}
