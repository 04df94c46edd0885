/*
 * Holds the parsed data of one content stack as a FolioDescriptor: identity, update time, table of
 * contents URI, layout and zoom options, per-orientation asset and overlay lists, and descriptive
 * metadata. Most fields have defaults, but the four asset and overlay lists start null until set.
 */
package com.adobe.symp15.foliomodel.parser;

import android.net.Uri;

import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Class representing a content stack, with its portrait and landscape assets,
 * overlays and metadata.
 */
class ContentStack extends FolioDescriptor {
	private static final long serialVersionUID = 1L;

	public String contentId;
	public Date lastUpdated;
	public Uri toc;
	/**
	 * Orientations where smooth scrolling applies; none unless set.
	 */
	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
	public LayoutType layout = LayoutType.VERTICAL;
	public boolean alwaysDisplayOverlays = true;
	public boolean enableZooming = false;
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;
	public String subFolio;
	/**
	 * Text metadata defaults to empty strings rather than null.
	 */
	public String title = "";
	public String description = "";
	public String author = "";
	public String kicker = "";
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> intents = new ArrayList<String>();
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;
	/**
	 * Free-form string pairs; putting a repeated key keeps only the last value.
	 */
	public HashMap<String,String> otherMetadata = new HashMap<String, String>();
	public String section = "";
	public boolean isTrustedContent = false;
}
