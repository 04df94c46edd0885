/*
 * Plain Serializable holder for an article descriptor's values: server identity and version,
 * download sizes and checksum, per-orientation page counts, tiles and layout policies, display
 * metadata and flags, and a local root directory. It has no behaviour; callers read and write the
 * public fields directly. Every field is a reference type that starts as null, so an unset
 * property can be told apart from false or zero.
 */
package com.adobe.symp15.model.vo;

import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/*
 * Stores the known values of a dps article descriptor.
 */

public class ArticleDescriptor implements Serializable {
    /*
     * Document properties
     */
    public Integer index;
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public String section = null;
    public DownloadPriority downloadPriority = null;

    public Integer portraitPages = null;
    public Integer landscapePages = null;
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    /**
     * orientations covers both sets of fields; the portrait and landscape values are kept as
     * separate named pairs rather than keyed by orientation.
     */
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;
    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;

    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;
    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;
    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;
    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    /**
     * tags and intents are declared as ArrayList and otherMetadata as HashMap, so another List or
     * Map implementation has to be copied into one of these before it can be assigned.
     */
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;
    public HashMap<String, String> otherMetadata = null;
    public File root = null;
    public Boolean isTrustedContent = null;
}
