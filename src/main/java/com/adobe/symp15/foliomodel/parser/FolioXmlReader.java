/*
 * Builds folio and article descriptors from the files of a folio folder. readFolio reads Folio.xml
 * into a FolioDescriptor whose sections and parts carry ids, reading-order indexes and folders;
 * readArticle then reads one part's Article.xml into a ContentStack of assets, overlays and
 * metadata and turns it into an ArticleDescriptor with laid-out tiles, taking index and section
 * from a folio descriptor that readFolio produced. While overlays are read, containers and
 * slideshows are converted into the MultiStateOverlay, ScrollableFrameOverlay, ImageOverlay and
 * ButtonOverlay forms that are rendered. All helpers are static and share no state; any failure
 * reaches the caller as FolioReaderException and the opened file is closed.
 */
package com.adobe.symp15.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.AudioOverlay;
import com.adobe.symp15.foliomodel.BaseOverlayAction;
import com.adobe.symp15.foliomodel.BindableOverlay;
import com.adobe.symp15.foliomodel.ButtonOverlay;
import com.adobe.symp15.foliomodel.ChangeStateOverlayAction;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HorizontalJustification;
import com.adobe.symp15.foliomodel.HtmlAsset;
import com.adobe.symp15.foliomodel.HyperlinkOverlay;
import com.adobe.symp15.foliomodel.IOverlayBinding;
import com.adobe.symp15.foliomodel.ImageOverlay;
import com.adobe.symp15.foliomodel.ImagePanOverlay;
import com.adobe.symp15.foliomodel.ImageSequenceOverlay;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.MatchOverlayBinding;
import com.adobe.symp15.foliomodel.MultiStateOverlay;
import com.adobe.symp15.foliomodel.NextStateOverlayAction;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OpenLinkAction;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.OverlayAction;
import com.adobe.symp15.foliomodel.OverlayActionGroup;
import com.adobe.symp15.foliomodel.OverlayEvent;
import com.adobe.symp15.foliomodel.PauseOverlayAction;
import com.adobe.symp15.foliomodel.PdfAsset;
import com.adobe.symp15.foliomodel.PlaySlideshowOverlayAction;
import com.adobe.symp15.foliomodel.RasterAsset;
import com.adobe.symp15.foliomodel.ResetOverlayAction;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.foliomodel.ScrollableFrameOverlay;
import com.adobe.symp15.foliomodel.SetPropertyOverlayAction;
import com.adobe.symp15.foliomodel.SleepOverlayAction;
import com.adobe.symp15.foliomodel.StartOverlayAction;
import com.adobe.symp15.foliomodel.StopOverlayAction;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.foliomodel.VerticalJustification;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.foliomodel.WebviewOverlay;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.DownloadPriority;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.utils.BaseXmlParser;
import com.adobe.symp15.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a folio from its folder: Folio.xml holds the folio and its sections and parts, each
 * article folder an Article.xml with its tiles, overlays and metadata. The format is described in
 * README.md, "Folio format". Attributes carry the model field of the same name; paths are relative
 * to the article folder.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {
	/**
	 * File names looked up directly under the folio folder and under each part's folder; readFolio
	 * sets each part's folder to folio folder plus part id, which readArticle is then given.
	 */
	static final String FOLIO_MANIFEST = "Folio.xml";
	static final String ARTICLE_MANIFEST = "Article.xml";

	/**
	 * Server version of a section or part whose manifest gives none.
	 */
	private static final int DEFAULT_SERVER_VERSION = 1;

	/**
	 * Property a multi-state overlay reports its current state under; slideshow buttons match it.
	 */
	static final String STATE_PROPERTY = "state";

	/**
	 * No fields, so the single injected instance can be used from any caller; every reading method
	 * below is static.
	 */
	@Inject
	public FolioXmlReader() {
	}

	/**
	 * Reads folioDir/Folio.xml: the folio's properties, its sections and, in reading order, its
	 * articles and other parts (each in the folder named by its id).
	 */
	public FolioDescriptor readFolio(File folioDir) throws FolioReaderException {
		// Declared outside the try so finally can close it whatever step fails; it stays null when
		// the file cannot be opened, which close accepts.
		InputStream input = null;
		try {
			input = new FileInputStream(new File(folioDir, FOLIO_MANIFEST));
			XmlPullParser parser = createParser(input);
			// nextTag skips the prolog and whitespace to the root element, which must be folio or
			// the require call throws.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folio");
			return readFolio(parser, folioDir);
		} catch (Exception e) {
			// Parse errors, missing required attributes, bad numbers or enum names and IO failures
			// are all wrapped into this one exception type.
			throw new FolioReaderException(e);
		} finally {
			close(input);
		}
	}

	/**
	 * Reads articleDir/Article.xml into the descriptor an Article is filled from. The folio
	 * descriptor, when given, supplies the article's index and section.
	 */
	public ArticleDescriptor readArticle(File articleDir, FolioDescriptor folio) throws FolioReaderException {
		// Same open, parse and close pattern as readFolio, with article as the required root
		// element.
		InputStream input = null;
		try {
			input = new FileInputStream(new File(articleDir, ARTICLE_MANIFEST));
			XmlPullParser parser = createParser(input);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "article");
			// The whole stack, with overlays already converted and split by orientation, is read
			// before tiles are built, because createArticleDescriptor matches tiles against those
			// per-orientation overlay lists.
			ContentStack stack = readContentStack(parser, articleDir);
			return createArticleDescriptor(stack, articleDir, folio);
		} catch (Exception e) {
			throw new FolioReaderException(e);
		} finally {
			close(input);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Folio.xml

	private static FolioDescriptor readFolio(XmlPullParser parser, File folioDir) throws XmlPullParserException, IOException, ParseException {
		FolioDescriptor folio = new FolioDescriptor();
		// Required attributes throw XmlPullParserException when absent; optional ones come back
		// null and are passed to the converters as they are.
		folio.id = requiredAttribute(parser, "id");
		folio.formatVersion = Version.fromString(requiredAttribute(parser, "formatVersion"));
		folio.targetViewerVersion = readTargetViewerVersion(parser);
		folio.orientation = SupportedOrientations.fromString(requiredAttribute(parser, "orientation"));
		folio.isRightBinding = convertToBoolean(attribute(parser, "isRightBinding"));
		folio.targetDimensions = TargetDimension.fromString(attribute(parser, "targetDimensions"));
		folio.date = parseDate(attribute(parser, "date"));
		folio.lastUpdated = parseDate(attribute(parser, "lastUpdated"));
		// Later parts' folders are resolved against this root, and readArticle is expected to be
		// called with those folders.
		folio.root = folioDir;

		// Counts articles across all sections, so indexes form one reading order for the whole
		// folio: sections holding articles a, b and then c give 0, 1 and 2, while parts listed
		// between them take no number and do not advance the count.
		int articleIndex = 0;
		while (nextChild(parser)) {
			// Only section elements are read at the folio level; anything else is logged and
			// skipped with its subtree.
			if (!parser.getName().equals("section")) {
				skipUnknown(parser);
				continue;
			}
			SectionDescriptor section = new SectionDescriptor();
			section.name = requiredAttribute(parser, "name");
			// A missing serverVersion becomes 1; a non-numeric one is left to convertToInt, whose
			// failure ends the read.
			section.serverVersion = convertToInt(attribute(parser, "serverVersion"), DEFAULT_SERVER_VERSION);
			folio.sectionDescriptors.add(section);

			while (nextChild(parser)) {
				String name = parser.getName();
				if (name.equals("article") || name.equals("part")) {
					ArticleDescriptor part = new ArticleDescriptor();
					part.id = requiredAttribute(parser, "id");
					// Only articles have a place in the reading order; other parts (HTMLResources)
					// have no index.
					part.index = name.equals("article") ? Integer.valueOf(articleIndex++) : null;
					// Parts record the owning section by name, so two sections with the same name
					// cannot be told apart here.
					part.section = section.name;
					part.serverVersion = convertToInt(attribute(parser, "serverVersion"), DEFAULT_SERVER_VERSION);
					part.downloadPriority = DownloadPriority.fromString(attribute(parser, "downloadPriority"));
					// Each part's folder is its id under the folio folder; readArticle is later
					// handed this folder.
					part.root = new File(folioDir, part.id);
					folio.articleDescriptors.add(part);
					// An article or part element's children are not read here; skipTag consumes
					// them so the section loop stays at the right depth.
					skipTag(parser);
				} else {
					skipUnknown(parser);
				}
			}
		}
		// A folio with one section, or none, is treated as having no sections: one section gives
		// false, two or more give true.
		folio.hasSections = folio.sectionDescriptors.size() > 1;
		return folio;
	}

	// ---------------------------------------------------------------------------------------
	// Article.xml

	private static ContentStack readContentStack(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, ParseException {
		ContentStack stack = new ContentStack();
		stack.id = requiredAttribute(parser, "id");
		stack.formatVersion = Version.fromString(requiredAttribute(parser, "formatVersion"));
		stack.targetViewerVersion = readTargetViewerVersion(parser);
		stack.targetDimensions = TargetDimension.fromString(attribute(parser, "targetDimensions"));
		stack.lastUpdated = parseDate(attribute(parser, "lastUpdated"));
		// Enum attributes are applied only when present, so an absent attribute keeps the value
		// ContentStack starts with instead of passing null to fromString.
		String value = attribute(parser, "layout");
		if (value != null) {
			stack.layout = LayoutType.fromString(value);
		}
		value = attribute(parser, "smoothScrolling");
		if (value != null) {
			stack.smoothScrolling = SupportedOrientations.fromString(value);
		}
		// The current field value is passed as the default, so absent booleans keep ContentStack's
		// initial values and only present ones override them.
		stack.alwaysDisplayOverlays = booleanAttribute(parser, "alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
		stack.enableZooming = booleanAttribute(parser, "enableZooming", stack.enableZooming);
		stack.isTrustedContent = booleanAttribute(parser, "isTrustedContent", stack.isTrustedContent);
		value = attribute(parser, "toc");
		if (value != null) {
			// Kept unresolved; createArticleDescriptor later stores its string form as
			// tocThumbnail, relative to the article folder.
			stack.toc = Uri.parse(value);
		}

		while (nextChild(parser)) {
			String name = parser.getName();
			if (name.equals("metadata")) {
				readMetadata(parser, stack);
			} else if (name.equals("assets")) {
				// The orientation attribute is required and must be landscape or portrait; a
				// second assets element for the same orientation replaces the first list.
				boolean isLandscape = readOrientation(parser);
				List<ContentStackAsset> assets = readContentStackAssets(parser);
				if (isLandscape) {
					stack.landscapeAssets = assets;
				} else {
					stack.portraitAssets = assets;
				}
			} else if (name.equals("overlays")) {
				// A later overlays element replaces both lists. Each overlay goes into every
				// orientation it has bounds for, so one with both bounds appears in both lists and
				// one with neither appears in none and reaches no tile.
				List<Overlay> overlays = readOverlays(parser, articleDir);
				stack.portraitOverlays = new ArrayList<Overlay>();
				stack.landscapeOverlays = new ArrayList<Overlay>();
				for (Overlay overlay : overlays) {
					if (overlay.portraitBounds != null) {
						stack.portraitOverlays.add(overlay);
					}
					if (overlay.landscapeBounds != null) {
						stack.landscapeOverlays.add(overlay);
					}
				}
			} else {
				skipUnknown(parser);
			}
		}
		return stack;
	}

	/**
	 * Attributes sit on the metadata element itself, so they are read before its children; the
	 * current stack values serve as defaults for absent attributes.
	 */
	private static void readMetadata(XmlPullParser parser, ContentStack stack) throws XmlPullParserException, IOException {
		stack.title = stringAttribute(parser, "title", stack.title);
		stack.description = stringAttribute(parser, "description", stack.description);
		stack.author = stringAttribute(parser, "author", stack.author);
		stack.kicker = stringAttribute(parser, "kicker", stack.kicker);
		stack.hasPhoto = booleanAttribute(parser, "hasPhoto", stack.hasPhoto);
		stack.hasVideo = booleanAttribute(parser, "hasVideo", stack.hasVideo);
		stack.hasAudio = booleanAttribute(parser, "hasAudio", stack.hasAudio);
		stack.hasSlideshow = booleanAttribute(parser, "hasSlideshow", stack.hasSlideshow);
		stack.isAdvertisement = booleanAttribute(parser, "isAdvertisement", stack.isAdvertisement);
		stack.hideFromToc = booleanAttribute(parser, "hideFromToc", stack.hideFromToc);

		while (nextChild(parser)) {
			String name = parser.getName();
			if (name.equals("tag")) {
				// Tags and intents are added in document order; duplicates are kept as given.
				stack.tags.add(readXmlTextNoFail(parser));
			} else if (name.equals("intent")) {
				stack.intents.add(readXmlTextNoFail(parser));
			} else if (name.equals("meta")) {
				// A meta element without value maps its name to null; a repeated name keeps the
				// last value.
				stack.otherMetadata.put(requiredAttribute(parser, "name"), attribute(parser, "value"));
				skipTag(parser);
			} else {
				skipUnknown(parser);
			}
		}
	}

	/**
	 * Returns an empty list, not null, for an assets element without asset children; createTiles
	 * then gives zero tiles, so that orientation counts as having no pages.
	 */
	private static List<ContentStackAsset> readContentStackAssets(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
		while (nextChild(parser)) {
			if (!parser.getName().equals("asset")) {
				skipUnknown(parser);
				continue;
			}
			ContentStackAsset asset = new ContentStackAsset();
			while (nextChild(parser)) {
				String name = parser.getName();
				if (name.equals("content")) {
					asset.content = readRendition(parser);
				} else if (name.equals("thumbnail")) {
					asset.thumbnail = readRendition(parser);
				} else if (name.equals("scrubber")) {
					asset.scrubber = readRendition(parser);
				} else {
					skipUnknown(parser);
				}
			}
			// Only the content rendition is required, since createTiles sizes and places every
			// tile from it; a missing thumbnail or scrubber leaves a null asset on the tile.
			if (asset.content == null) {
				throw new XmlPullParserException("An asset needs a content rendition", parser, null);
			}
			assets.add(asset);
		}
		return assets;
	}

	private static AssetRendition readRendition(XmlPullParser parser) throws XmlPullParserException, IOException {
		AssetRendition rendition = new AssetRendition();
		// type and size are both required here because every tile's asset needs a type and its
		// bounds come from size.
		rendition.type = AssetType.fromString(requiredAttribute(parser, "type"));
		rendition.size = parseSize(requiredAttribute(parser, "size"));
		// Kept as written (relative to the article folder); resolved when the asset is made.
		rendition.source = Uri.parse(requiredAttribute(parser, "source"));
		// paginated matters only for PDF content, where createTiles uses it to number pages across
		// assets that name the same file.
		rendition.paginated = booleanAttribute(parser, "paginated", rendition.paginated);
		// Any children of a rendition element are skipped unread.
		skipTag(parser);
		return rendition;
	}

	// ---------------------------------------------------------------------------------------
	// Overlays

	private static List<Overlay> readOverlays(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException {
		List<Overlay> overlays = new ArrayList<Overlay>();
		while (nextChild(parser)) {
			if (parser.getName().equals("overlay")) {
				// addAll because one overlay element can yield no overlays (unsupported kinds),
				// one, or several (a slideshow with buttons).
				overlays.addAll(readOverlay(parser, articleDir));
			} else {
				skipUnknown(parser);
			}
		}
		return overlays;
	}

	/**
	 * Reads one overlay element (with its children) and returns what OverlayFactory renders for it:
	 * nothing for the kinds it has no view for, a container or slideshow converted (a slideshow
	 * with buttons gives several overlays), any other kind as read.
	 */
	private static List<Overlay> readOverlay(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException {
		// Unknown type strings are left to OverlayType.fromString; missing type or id attributes
		// throw before anything is built.
		OverlayType type = OverlayType.fromString(requiredAttribute(parser, "type"));
		String id = requiredAttribute(parser, "id");
		List<Overlay> result = new ArrayList<Overlay>();

		final Overlay overlay;
		// First pass: only the overlay element's own attributes are read here, because the pull
		// parser offers them only while it sits on this start tag; children are read afterwards.
		switch (type) {
			case IMAGE: {
				ImageOverlay image = new ImageOverlay(id);
				// Color attributes take "#RRGGBB" or "#AARRGGBB" through Color.parseColor; an
				// absent attribute keeps the ImageOverlay's initial color.
				image.backgroundColor = colorAttribute(parser, "backgroundColor", image.backgroundColor);
				image.pdfBackgroundColor = colorAttribute(parser, "pdfBackgroundColor", image.pdfBackgroundColor);
				String value = attribute(parser, "scalingBehavior");
				if (value != null) {
					image.scalingBehavior = ScalingBehavior.fromString(value);
				}
				value = attribute(parser, "horizontalJustification");
				if (value != null) {
					image.horizontalJustification = HorizontalJustification.fromString(value);
				}
				value = attribute(parser, "verticalJustification");
				if (value != null) {
					image.verticalJustification = VerticalJustification.fromString(value);
				}
				overlay = image;
				break;
			}
			case HYPERLINK: {
				HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
				// Kept as written: navto://, goto://, http(s):// or HTMLResources/... (resolved
				// under the folio root when followed).
				hyperlink.uri = Uri.parse(requiredAttribute(parser, "uri"));
				hyperlink.requestNavigationConfirmation = booleanAttribute(parser, "requestNavigationConfirmation", hyperlink.requestNavigationConfirmation);
				hyperlink.openInApplication = booleanAttribute(parser, "openInApplication", hyperlink.openInApplication);
				hyperlink.uriDescription = attribute(parser, "uriDescription");
				overlay = hyperlink;
				break;
			}
			case BUTTON: {
				ButtonOverlay button = new ButtonOverlay(id);
				// stateTransitionDuration is an integer attribute; a non-numeric value fails
				// convertToInt and ends the article read.
				button.stateTransitionDuration = intAttribute(parser, "stateTransitionDuration", button.stateTransitionDuration);
				overlay = button;
				break;
			}
			// Both kinds are read into the same intermediate ContainerOverlay; whether it becomes
			// a MultiStateOverlay or a ScrollableFrameOverlay is decided by convertContainer after
			// its states and events are known.
			case CONTAINER:
			case SCROLLABLE_FRAME: {
				ContainerOverlay container = new ContainerOverlay(id);
				String value = attribute(parser, "layoutPolicy");
				if (value != null) {
					container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(value);
				}
				container.showScrollIndicators = booleanAttribute(parser, "showScrollIndicators", container.showScrollIndicators);
				container.hiddenUntilTriggered = booleanAttribute(parser, "hiddenUntilTriggered", container.hiddenUntilTriggered);
				container.circularViewEnabled = booleanAttribute(parser, "circularViewEnabled", container.circularViewEnabled);
				container.stateTransitionDuration = intAttribute(parser, "stateTransitionDuration", container.stateTransitionDuration);
				container.defaultState = attribute(parser, "defaultState");
				overlay = container;
				break;
			}
			case SLIDESHOW: {
				// Read into an intermediate SlideshowOverlay holding the authored settings;
				// convertSlideshow later turns these into states, bindings and buttons.
				SlideshowOverlay slideshow = new SlideshowOverlay(id);
				slideshow.crossFadeImages = booleanAttribute(parser, "crossFadeImages", slideshow.crossFadeImages);
				slideshow.crossFadeImageDelay = floatAttribute(parser, "crossFadeImageDelay", slideshow.crossFadeImageDelay);
				slideshow.autoStart = booleanAttribute(parser, "autoStart", slideshow.autoStart);
				slideshow.autoStartDelay = floatAttribute(parser, "autoStartDelay", slideshow.autoStartDelay);
				slideshow.loopCount = intAttribute(parser, "loopCount", slideshow.loopCount);
				slideshow.reverseImageOrder = booleanAttribute(parser, "reverseImageOrder", slideshow.reverseImageOrder);
				slideshow.tapEnabled = booleanAttribute(parser, "tapEnabled", slideshow.tapEnabled);
				slideshow.swipeEnabled = booleanAttribute(parser, "swipeEnabled", slideshow.swipeEnabled);
				slideshow.swipeStop = booleanAttribute(parser, "swipeStop", slideshow.swipeStop);
				slideshow.autoTransitionDuration = floatAttribute(parser, "autoTransitionDuration", slideshow.autoTransitionDuration);
				slideshow.autoPlayStopAtLast = booleanAttribute(parser, "autoPlayStopAtLast", slideshow.autoPlayStopAtLast);
				overlay = slideshow;
				break;
			}
			case IMAGE_PAN: {
				ImagePanOverlay pan = new ImagePanOverlay(id);
				pan.portraitInitialViewport = rectAttribute(parser, "portraitInitialViewport");
				pan.landscapeInitialViewport = rectAttribute(parser, "landscapeInitialViewport");
				// "x,y" with float parts, e.g. "0.5,0.25" gives PointF(0.5, 0.25); fewer than two
				// parts or a non-number throws and ends the read.
				String value = attribute(parser, "anchorPoint");
				if (value != null) {
					String[] xy = value.split(",");
					pan.anchorPoint = new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
				}
				overlay = pan;
				break;
			}
			case IMAGE_SEQUENCE: {
				ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
				sequence.circularViewEnabled = booleanAttribute(parser, "circularViewEnabled", sequence.circularViewEnabled);
				sequence.swipeEnabled = booleanAttribute(parser, "swipeEnabled", sequence.swipeEnabled);
				sequence.tapEnabled = booleanAttribute(parser, "tapEnabled", sequence.tapEnabled);
				sequence.framesPerSecond = floatAttribute(parser, "framesPerSecond", sequence.framesPerSecond);
				sequence.autoStart = booleanAttribute(parser, "autoStart", sequence.autoStart);
				sequence.autoStartDelay = intAttribute(parser, "autoStartDelay", sequence.autoStartDelay);
				sequence.loopCount = intAttribute(parser, "loopCount", sequence.loopCount);
				sequence.autoPlayStopAtLast = booleanAttribute(parser, "autoPlayStopAtLast", sequence.autoPlayStopAtLast);
				sequence.reverseImageOrder = booleanAttribute(parser, "reverseImageOrder", sequence.reverseImageOrder);
				overlay = sequence;
				break;
			}
			case VIDEO: {
				VideoOverlay video = new VideoOverlay(id);
				// The media uri is resolved against the article folder unless it carries a scheme,
				// in which case it is kept as parsed.
				video.uri = resolve(articleDir, requiredAttribute(parser, "uri"));
				video.playInContext = booleanAttribute(parser, "playInContext", video.playInContext);
				video.showControlsByDefault = booleanAttribute(parser, "showControlsByDefault", video.showControlsByDefault);
				video.autoStart = booleanAttribute(parser, "autoStart", video.autoStart);
				video.autoStartDelay = intAttribute(parser, "autoStartDelay", video.autoStartDelay);
				video.hideWhenFinishedPlaying = booleanAttribute(parser, "hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
				video.allowPause = booleanAttribute(parser, "allowPause", video.allowPause);
				overlay = video;
				break;
			}
			case AUDIO: {
				AudioOverlay audio = new AudioOverlay(id);
				audio.uri = resolve(articleDir, requiredAttribute(parser, "uri"));
				audio.autoStart = booleanAttribute(parser, "autoStart", audio.autoStart);
				audio.autoStartDelay = intAttribute(parser, "autoStartDelay", audio.autoStartDelay);
				audio.continuePlayingInBackground = booleanAttribute(parser, "continuePlayingInBackground", audio.continuePlayingInBackground);
				overlay = audio;
				break;
			}
			case WEBVIEW: {
				WebviewOverlay web = new WebviewOverlay(id);
				web.uri = resolve(articleDir, requiredAttribute(parser, "uri"));
				web.hasSoftBottom = booleanAttribute(parser, "hasSoftBottom", web.hasSoftBottom);
				web.autoStart = booleanAttribute(parser, "autoStart", web.autoStart);
				web.autoStartDelay = intAttribute(parser, "autoStartDelay", web.autoStartDelay);
				web.useTransparentBackground = booleanAttribute(parser, "useTransparentBackground", web.useTransparentBackground);
				web.userInteractionEnabled = booleanAttribute(parser, "userInteractionEnabled", web.userInteractionEnabled);
				web.scaleContentToFit = booleanAttribute(parser, "scaleContentToFit", web.scaleContentToFit);
				web.isTrustedContent = booleanAttribute(parser, "isTrustedContent", web.isTrustedContent);
				overlay = web;
				break;
			}
			default:
				// ad, application, panorama: OverlayFactory has no view for them
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Skipping %s overlay %s", type, id);
				// skipTag discards the whole subtree, so overlays nested inside an unsupported
				// kind are dropped with it, and the empty result adds nothing to the parent.
				skipTag(parser);
				return result;
		}
		// Bounds are read for every supported kind; an orientation without bounds means the
		// overlay is absent from that orientation's lists and tiles.
		overlay.portraitBounds = rectAttribute(parser, "portraitBounds");
		overlay.landscapeBounds = rectAttribute(parser, "landscapeBounds");
		overlay.contentDescriptionForAutomation = attribute(parser, "contentDescriptionForAutomation");

		// Collected first and assigned in the second switch, since which field an asset fills
		// depends on the overlay type, its tag and its orientation.
		List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
		while (nextChild(parser)) {
			String name = parser.getName();
			if (name.equals("asset")) {
				// One asset element can yield a portrait and a landscape entry when it names no
				// orientation.
				assets.addAll(readOverlayAsset(parser));
			} else if ((name.equals("onEvent") || name.equals("match")) && overlay instanceof BindableOverlay) {
				((BindableOverlay) overlay).bindings.add(readBinding(parser));
			} else if (name.equals("overlay") && overlay instanceof ContainerOverlay) {
				// Children placed directly under a container belong to no state, hence the null
				// set; they still join the container's orientation lists.
				addChildren((ContainerOverlay) overlay, readOverlay(parser, articleDir), null);
			} else if (name.equals("state") && overlay instanceof ContainerOverlay) {
				ContainerOverlay container = (ContainerOverlay) overlay;
				Set<String> childIds = new LinkedHashSet<String>();
				// The set is stored under the state id before its children are read and is filled
				// as they are converted; a repeated state id replaces the earlier set.
				container.overlayStates.put(requiredAttribute(parser, "id"), childIds);
				while (nextChild(parser)) {
					if (parser.getName().equals("overlay")) {
						addChildren(container, readOverlay(parser, articleDir), childIds);
					} else {
						skipUnknown(parser);
					}
				}
			} else if (name.equals("event") && overlay instanceof ContainerOverlay) {
				// type and handler are both required; reverseDirection keeps the OverlayEvent
				// default when absent.
				OverlayEvent event = new OverlayEvent();
				event.type = OverlayEvent.Type.fromString(requiredAttribute(parser, "type"));
				event.handler = OverlayEvent.Handler.fromString(requiredAttribute(parser, "handler"));
				event.reverseDirection = booleanAttribute(parser, "reverseDirection", event.reverseDirection);
				((ContainerOverlay) overlay).overlayEvents.add(event);
				skipTag(parser);
			} else if (name.equals("layout") && overlay instanceof SlideshowOverlay) {
				// A slideshow may have a portrait and a landscape layout; readSlideshowLayout
				// stores each by its orientation attribute.
				readSlideshowLayout(parser, (SlideshowOverlay) overlay);
			} else {
				skipUnknown(parser);
			}
		}

		// Second pass: gathered assets are assigned to fields by tag and orientation, and
		// containers and slideshows are converted into the types that are rendered.
		switch (type) {
			case IMAGE: {
				ImageOverlay image = (ImageOverlay) overlay;
				for (OverlayAsset asset : assets) {
					// An asset tagged thumbnail fills the PDF thumbnail slot, any other tag the
					// main slot; later assets for the same slot overwrite earlier ones.
					boolean isThumbnail = "thumbnail".equals(asset.tag);
					Asset value = createAsset(articleDir, asset);
					if (asset.isLandscape) {
						if (isThumbnail) image.landscapePdfThumbnail = value; else image.landscapeAsset = value;
					} else {
						if (isThumbnail) image.portraitPdfThumbnail = value; else image.portraitAsset = value;
					}
				}
				result.add(image);
				break;
			}
			case HYPERLINK: {
				HyperlinkOverlay hyperlink = (HyperlinkOverlay) overlay;
				for (OverlayAsset asset : assets) {
					// Only the asset's source is used, resolved to a Uri; any tag other than down,
					// including none, sets the up state.
					if ("down".equals(asset.tag)) {
						hyperlink.downStateAssetUri = resolve(articleDir, asset.source);
					} else {
						hyperlink.upStateAssetUri = resolve(articleDir, asset.source);
					}
				}
				result.add(hyperlink);
				break;
			}
			case BUTTON: {
				ButtonOverlay button = (ButtonOverlay) overlay;
				for (OverlayAsset asset : assets) {
					Asset value = createAsset(articleDir, asset);
					// Tags down, selected and disabled pick those slots; any other tag or none
					// fills the normal slot.
					if ("down".equals(asset.tag)) {
						if (asset.isLandscape) button.landscapeDownAsset = value; else button.portraitDownAsset = value;
					} else if ("selected".equals(asset.tag)) {
						// portrait has no selected asset
						if (asset.isLandscape) button.landscapeSelectedAsset = value;
					} else if ("disabled".equals(asset.tag)) {
						// Disabled assets exist for both orientations, unlike the selected slot
						// above.
						if (asset.isLandscape) button.landscapeDisabledAsset = value; else button.portraitDisabledAsset = value;
					} else {
						if (asset.isLandscape) button.landscapeNormalAsset = value; else button.portraitNormalAsset = value;
					}
				}
				result.add(button);
				break;
			}
			case CONTAINER:
			case SCROLLABLE_FRAME:
				// The flag passes the authored kind along, since both kinds arrive here as the
				// same ContainerOverlay.
				result.add(convertContainer((ContainerOverlay) overlay, type == OverlayType.SCROLLABLE_FRAME));
				break;
			case SLIDESHOW: {
				SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
				for (OverlayAsset asset : assets) {
					// The id keys the slide maps and is what button targetId, defaultId and
					// selectedId refer to, so an asset without one cannot be placed.
					if (asset.id == null) {
						throw new XmlPullParserException("A slideshow asset needs an id", parser, null);
					}
					if (asset.isLandscape) {
						// LinkedHashMap keeps document order, which becomes the state order and so
						// decides the default slide; a repeated id replaces the earlier asset but
						// keeps its place.
						if (slideshow.landscapeAssets == null) slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
						slideshow.landscapeAssets.put(asset.id, createAsset(articleDir, asset));
					} else {
						if (slideshow.portraitAssets == null) slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
						slideshow.portraitAssets.put(asset.id, createAsset(articleDir, asset));
					}
				}
				// addAll because the conversion returns the multi-state overlay followed by any
				// generated buttons.
				result.addAll(convertSlideshow(slideshow));
				break;
			}
			case IMAGE_PAN: {
				ImagePanOverlay pan = (ImagePanOverlay) overlay;
				for (OverlayAsset asset : assets) {
					// Later assets for the same orientation replace earlier ones, so the last one
					// wins.
					if (asset.isLandscape) pan.landscapeAsset = createAsset(articleDir, asset); else pan.portraitAsset = createAsset(articleDir, asset);
				}
				result.add(pan);
				break;
			}
			case IMAGE_SEQUENCE: {
				ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
				// Both lists are created even when empty, so a sequence never carries null frame
				// lists.
				sequence.portraitAssets = new ArrayList<Asset>();
				sequence.landscapeAssets = new ArrayList<Asset>();
				// Frames are added in document order per orientation, which is the order the
				// sequence plays them.
				for (OverlayAsset asset : assets) {
					(asset.isLandscape ? sequence.landscapeAssets : sequence.portraitAssets).add(createAsset(articleDir, asset));
				}
				result.add(sequence);
				break;
			}
			case AUDIO: {
				AudioOverlay audio = (AudioOverlay) overlay;
				audio.portraitPlayAssets = new ArrayList<Asset>();
				audio.portraitPauseAssets = new ArrayList<Asset>();
				audio.landscapePlayAssets = new ArrayList<Asset>();
				audio.landscapePauseAssets = new ArrayList<Asset>();
				for (OverlayAsset asset : assets) {
					// Assets tagged pause go to the pause list, any other tag or none to the play
					// list, per orientation.
					boolean isPause = "pause".equals(asset.tag);
					List<Asset> list = asset.isLandscape ? (isPause ? audio.landscapePauseAssets : audio.landscapePlayAssets)
					                                     : (isPause ? audio.portraitPauseAssets : audio.portraitPlayAssets);
					list.add(createAsset(articleDir, asset));
				}
				result.add(audio);
				break;
			}
			default:
				// video, webview: no assets
				result.add(overlay);
				break;
		}
		return result;
	}

	/**
	 * Adds converted child overlays to the container for the orientations they have bounds in,
	 * and their ids to the state they were listed in.
	 */
	private static void addChildren(ContainerOverlay container, List<Overlay> children, Set<String> stateChildIds) {
		// A child goes into each orientation it has bounds for, and into the state set when one is
		// given; its id is recorded even when it has no bounds at all.
		for (Overlay child : children) {
			if (child.portraitBounds != null) {
				container.portraitChildren.add(child);
			}
			if (child.landscapeBounds != null) {
				container.landscapeChildren.add(child);
			}
			if (stateChildIds != null) {
				stateChildIds.add(child.id);
			}
		}
	}

	/**
	 * An asset element applies to both orientations unless it names one, so it may give two.
	 */
	private static List<OverlayAsset> readOverlayAsset(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Without an orientation attribute two assets are made, portrait then landscape, sharing
		// every other attribute; with one, readOrientation checks it and only the matching entry
		// is made.
		List<OverlayAsset> assets = new ArrayList<OverlayAsset>(2);
		// The Boolean stays null when the attribute is absent, which below means both
		// orientations.
		Boolean onlyLandscape = attribute(parser, "orientation") == null ? null : readOrientation(parser);
		for (boolean isLandscape : new boolean[] { false, true }) {
			if (onlyLandscape == null || onlyLandscape == isLandscape) {
				OverlayAsset asset = new OverlayAsset();
				asset.id = attribute(parser, "id");
				asset.source = requiredAttribute(parser, "source");
				String type = attribute(parser, "type");
				if (type != null) {
					asset.type = AssetType.fromString(type);
				}
				String size = attribute(parser, "size");
				// size is optional here, unlike in asset renditions, so an overlay asset may reach
				// createAsset with a null size.
				asset.size = size == null ? null : parseSize(size);
				asset.tag = attribute(parser, "tag");
				asset.isLandscape = isLandscape;
				assets.add(asset);
			}
		}
		// Any children of an asset element are skipped unread.
		skipTag(parser);
		return assets;
	}

	private static void readSlideshowLayout(XmlPullParser parser, SlideshowOverlay slideshow) throws XmlPullParserException, IOException {
		SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
		boolean isLandscape = readOrientation(parser);
		// displayBounds is optional; without it addSlides shows each image over the whole
		// slideshow area.
		layout.displayBounds = rectAttribute(parser, "displayBounds");
		layout.buttons = new ArrayList<SlideshowOverlay.Button>();
		while (nextChild(parser)) {
			if (!parser.getName().equals("button")) {
				skipUnknown(parser);
				continue;
			}
			SlideshowOverlay.Button button = new SlideshowOverlay.Button();
			button.targetId = requiredAttribute(parser, "targetId");
			button.stopEnabled = booleanAttribute(parser, "stopEnabled", button.stopEnabled);
			button.defaultId = attribute(parser, "defaultId");
			button.selectedId = attribute(parser, "selectedId");
			// Button bounds are required and relative to the slideshow; addSlideshowButtons moves
			// them into article space.
			button.bounds = parseRect(requiredAttribute(parser, "bounds"));
			layout.buttons.add(button);
			skipTag(parser);
		}
		// A second layout element for the same orientation replaces the first.
		if (isLandscape) {
			slideshow.landscapeLayout = layout;
		} else {
			slideshow.portraitLayout = layout;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Bindings and actions

	private static IOverlayBinding readBinding(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Called with the parser on an onEvent or match start tag; the element name chooses the
		// binding kind.
		if (parser.getName().equals("match")) {
			MatchOverlayBinding match = new MatchOverlayBinding();
			match.target = attribute(parser, "target");
			match.attributeToMatch = requiredAttribute(parser, "attributeToMatch");
			match.valueToMatch = requiredAttribute(parser, "valueToMatch");
			match.attributeToSet = requiredAttribute(parser, "attributeToSet");
			// Both result values are optional; readers of the binding see null when the attribute
			// is absent.
			match.valueToSetIfMatch = attribute(parser, "valueToSetIfMatch");
			match.valueToSetIfNoMatch = attribute(parser, "valueToSetIfNoMatch");
			skipTag(parser);
			return match;
		}
		OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(requiredAttribute(parser, "type")));
		binding.target = attribute(parser, "target");
		// Every child element is read as an action but only the last is kept; several actions need
		// a group element wrapping them.
		while (nextChild(parser)) {
			binding.action = readAction(parser);
		}
		// An onEvent element with no children has nothing to run, so it ends the read.
		if (binding.action == null) {
			throw new XmlPullParserException("An onEvent binding needs an action", parser, null);
		}
		return binding;
	}

	private static BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		// loopCount is read once for every action element, default 1, and applied alike to groups
		// and to single actions.
		int loopCount = intAttribute(parser, "loopCount", 1);
		if (name.equals("group")) {
			OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(requiredAttribute(parser, "type")));
			group.loopCount = loopCount;
			group.actions = new ArrayList<BaseOverlayAction>();
			while (nextChild(parser)) {
				// Groups nest: each child is read by this same method, so a group may hold further
				// groups in document order.
				group.actions.add(readAction(parser));
			}
			return group;
		}

		final OverlayAction action;
		if (name.equals("changeState")) {
			ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
			changeState.state = requiredAttribute(parser, "state");
			action = changeState;
		} else if (name.equals("nextState")) {
			// The direction goes to the constructor and defaults to forward when the attribute is
			// absent.
			NextStateOverlayAction nextState = new NextStateOverlayAction(booleanAttribute(parser, "isForwardDirection", true));
			nextState.stopAtEnd = booleanAttribute(parser, "stopAtEnd", nextState.stopAtEnd);
			action = nextState;
		} else if (name.equals("playSlideshow")) {
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			play.stopAtEnd = booleanAttribute(parser, "stopAtEnd", play.stopAtEnd);
			play.delayInMs = intAttribute(parser, "delayInMs", play.delayInMs);
			play.reverseDirection = booleanAttribute(parser, "reverseDirection", play.reverseDirection);
			play.toggle = booleanAttribute(parser, "toggle", play.toggle);
			play.stateTransitionDurationInMs = intAttribute(parser, "stateTransitionDurationInMs", play.stateTransitionDurationInMs);
			action = play;
		} else if (name.equals("setProperty")) {
			SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
			setProperty.propertyName = requiredAttribute(parser, "propertyName");
			setProperty.propertyValue = attribute(parser, "propertyValue");
			action = setProperty;
		} else if (name.equals("sleep")) {
			SleepOverlayAction sleep = new SleepOverlayAction();
			sleep.timeInMs = intAttribute(parser, "timeInMs", sleep.timeInMs);
			action = sleep;
		} else if (name.equals("start")) {
			StartOverlayAction start = new StartOverlayAction();
			start.stopAtEnd = booleanAttribute(parser, "stopAtEnd", start.stopAtEnd);
			action = start;
		} else if (name.equals("stop")) {
			action = new StopOverlayAction();
		} else if (name.equals("pause")) {
			action = new PauseOverlayAction();
		} else if (name.equals("reset")) {
			action = new ResetOverlayAction();
		} else if (name.equals("openLink")) {
			// Confirmation and in-app opening both default to false when their attributes are
			// absent.
			action = new OpenLinkAction(Uri.parse(requiredAttribute(parser, "uri")),
					booleanAttribute(parser, "requestConfirmation", false), booleanAttribute(parser, "openInApp", false));
		} else {
			// Unlike unknown elements elsewhere, which are logged and skipped, an unknown action
			// name ends the article read.
			throw new XmlPullParserException("Unknown action " + name, parser, null);
		}
		// target and loopCount are applied to every non-group action after the kind-specific
		// fields.
		action.target = attribute(parser, "target");
		action.loopCount = loopCount;
		// Any children of a single action element are skipped unread.
		skipTag(parser);
		return action;
	}

	// ---------------------------------------------------------------------------------------
	// Conversions to the overlays OverlayFactory renders

	/**
	 * A container with states becomes a MultiStateOverlay; a scrollable frame, a container that
	 * scrolls on a swipe, or one without states becomes a ScrollableFrameOverlay.
	 */
	private static Overlay convertContainer(ContainerOverlay container, boolean isFrame) {
		// Example: a container with states and only CHANGE_STATE events becomes a
		// MultiStateOverlay; the same container with one SCROLL event, or a container with no
		// states, becomes a ScrollableFrameOverlay.
		boolean scrolls = isFrame || container.overlayStates.isEmpty();
		for (OverlayEvent event : container.overlayEvents) {
			// Any single SCROLL handler forces a scrollable frame, even when states exist.
			scrolls |= event.handler == OverlayEvent.Handler.SCROLL;
		}
		return scrolls ? createScrollableFrame(container) : createMultiState(container);
	}

	private static MultiStateOverlay createMultiState(ContainerOverlay container) {
		MultiStateOverlay multiState = new MultiStateOverlay(container.id);
		copyOverlay(container, multiState);
		multiState.bindings.addAll(container.bindings);
		multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
		multiState.circularViewEnabled = container.circularViewEnabled;
		multiState.stateTransitionDuration = container.stateTransitionDuration;

		// Children are matched to states by id, so only overlays listed inside a state element
		// join it; children placed directly in the container appear in no state.
		for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
			for (Overlay child : container.portraitChildren) {
				if (entry.getValue().contains(child.id)) {
					state.portraitChildren.add(child);
				}
			}
			for (Overlay child : container.landscapeChildren) {
				if (entry.getValue().contains(child.id)) {
					state.landscapeChildren.add(child);
				}
			}
			multiState.states.put(state.id, state);
		}

		if (container.defaultState == null) {
			// Without a defaultState attribute the first state iterated is the default; this call
			// always has at least one state, because an empty overlayStates makes convertContainer
			// choose a frame instead.
			multiState.defaultState = multiState.states.values().iterator().next();
		} else {
			multiState.defaultState = multiState.states.get(container.defaultState);
			if (multiState.defaultState == null) {
				// A defaultState naming no state is rejected rather than leaving the overlay
				// without a default.
				throw new IllegalArgumentException("Unknown default state " + container.defaultState + " in " + container.id);
			}
		}

		// Only CHANGE_STATE events set the swipe; when several do, the last one wins, and any type
		// other than VERTICAL_SWIPE counts as horizontal.
		for (OverlayEvent event : container.overlayEvents) {
			if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
				if (event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
					multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
				} else {
					multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
				}
			}
		}
		return multiState;
	}

	private static ScrollableFrameOverlay createScrollableFrame(ContainerOverlay container) {
		ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
		copyOverlay(container, frame);
		// Bindings and children are copied by reference into the new frame's lists.
		frame.bindings.addAll(container.bindings);
		frame.showScrollIndicators = container.showScrollIndicators;
		frame.portraitChildren.addAll(container.portraitChildren);
		frame.landscapeChildren.addAll(container.landscapeChildren);

		// Tracks whether any SCROLL event was authored; only then do the events alone decide the
		// scroll axes.
		boolean hasScrollEvent = false;
		for (OverlayEvent event : container.overlayEvents) {
			if (event.handler == OverlayEvent.Handler.SCROLL) {
				hasScrollEvent = true;
				if (event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
					frame.allowVerticalScroll = true;
				} else {
					frame.allowHorizontalScroll = true;
				}
			}
		}

		// Scrollable bounds and children share the frame's own space: (0,0) is its top left.
		if (frame.portraitBounds != null) {
			// Both the scrollable bounds and the chunk grid are computed only for orientations in
			// which the frame itself has bounds.
			frame.portraitScrollableBounds = scrollableBounds(frame.portraitBounds, frame.portraitChildren, false);
			frame.portraitOverlayChunkGrid = chunkGrid(frame.portraitBounds, frame.portraitScrollableBounds, frame.portraitChildren, false);
		}
		if (frame.landscapeBounds != null) {
			frame.landscapeScrollableBounds = scrollableBounds(frame.landscapeBounds, frame.landscapeChildren, true);
			frame.landscapeOverlayChunkGrid = chunkGrid(frame.landscapeBounds, frame.landscapeScrollableBounds, frame.landscapeChildren, true);
		}

		if (!hasScrollEvent) {
			// Without swipe events a frame scrolls along the axes its content overflows.
			frame.allowVerticalScroll = overflows(frame.portraitBounds, frame.portraitScrollableBounds, true)
					|| overflows(frame.landscapeBounds, frame.landscapeScrollableBounds, true);
			// Example: a 300x200 frame whose children reach 300x500 overflows vertically only, so
			// it scrolls vertically but not horizontally.
			frame.allowHorizontalScroll = overflows(frame.portraitBounds, frame.portraitScrollableBounds, false)
					|| overflows(frame.landscapeBounds, frame.landscapeScrollableBounds, false);
		}
		return frame;
	}

	private static boolean overflows(Rect bounds, Rect scrollableBounds, boolean vertical) {
		// An orientation the frame is absent from never adds a scroll axis.
		if (bounds == null) {
			return false;
		}
		return vertical ? scrollableBounds.height() > bounds.height() : scrollableBounds.width() > bounds.width();
	}

	private static Rect scrollableBounds(Rect frameBounds, List<Overlay> children, boolean isLandscape) {
		// Starts as the frame's own area at (0,0), so the scrollable region is never smaller than
		// the frame, then grows to cover every child; a 300x200 frame with a child at left 0, top
		// 150, right 300, bottom 400 gives 0,0,300,400. Children here always have bounds for this
		// orientation, since addChildren only lists them where they do.
		Rect scrollable = new Rect(0, 0, frameBounds.width(), frameBounds.height());
		for (Overlay child : children) {
			scrollable.union(isLandscape ? child.landscapeBounds : child.portraitBounds);
		}
		return scrollable;
	}

	/**
	 * Chunks are the frame's size, laid from the scrollable bounds' top left; cell [x][y] holds the
	 * children that intersect chunk (x, y), and no cell is null.
	 */
	private static Overlay[][][] chunkGrid(Rect frameBounds, Rect scrollable, List<Overlay> children, boolean isLandscape) {
		int chunkWidth = frameBounds.width();
		int chunkHeight = frameBounds.height();
		// Counted as ScrollableFrameOverlayView counts them.
		int columns = (int) Math.ceil(((float) scrollable.width()) / chunkWidth);
		int rows = (int) Math.ceil(((float) scrollable.height()) / chunkHeight);

		Overlay[][][] grid = new Overlay[columns][rows][];
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				// Chunks start from the scrollable bounds' top left, which scrollableBounds leaves
				// at (0,0) or further up and left when a child has negative coordinates.
				int left = scrollable.left + x * chunkWidth;
				int top = scrollable.top + y * chunkHeight;
				Rect chunk = new Rect(left, top, left + chunkWidth, top + chunkHeight);
				List<Overlay> inChunk = new ArrayList<Overlay>();
				for (Overlay child : children) {
					// Rect.intersects needs a shared area, so a child that only touches a chunk's
					// edge is not put in that chunk.
					if (Rect.intersects(chunk, isLandscape ? child.landscapeBounds : child.portraitBounds)) {
						inChunk.add(child);
					}
				}
				// An empty chunk gets a zero-length array, so every cell can be iterated without a
				// null check.
				grid[x][y] = inChunk.toArray(new Overlay[inChunk.size()]);
			}
		}
		return grid;
	}

	/**
	 * A slideshow becomes a MultiStateOverlay with one state per image (an ImageOverlay in the
	 * display bounds), followed by one ButtonOverlay per button of its layouts, which switches the
	 * slideshow to its image and shows it selected while it is current.
	 */
	private static List<Overlay> convertSlideshow(SlideshowOverlay slideshow) {
		List<Overlay> result = new ArrayList<Overlay>();
		MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
		copyOverlay(slideshow, multiState);
		// With swipeStop false the slides wrap around from last to first.
		multiState.circularViewEnabled = !slideshow.swipeStop;
		multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		// The cross-fade delay is in seconds: 0.5 becomes 500 ms; without cross-fading the switch
		// is immediate.
		multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
		result.add(multiState);

		// Images named by buttons are button faces, not slides.
		Set<String> buttonImages = new LinkedHashSet<String>();
		for (SlideshowOverlay.Layout layout : new SlideshowOverlay.Layout[] { slideshow.portraitLayout, slideshow.landscapeLayout }) {
			if (layout != null) {
				for (SlideshowOverlay.Button button : layout.buttons) {
					// Both ids of every button are collected, so an image used as a button face is
					// never also shown as a slide.
					buttonImages.add(button.defaultId);
					buttonImages.add(button.selectedId);
				}
			}
		}
		// Portrait slides are added before landscape ones, so state order follows the portrait
		// images first.
		addSlides(multiState, slideshow.portraitAssets, slideshow.portraitLayout, slideshow.portraitBounds, buttonImages, false);
		addSlides(multiState, slideshow.landscapeAssets, slideshow.landscapeLayout, slideshow.landscapeBounds, buttonImages, true);
		// Every image may be a button face, or both orientations may lack assets or bounds; either
		// way no slide remains.
		if (multiState.states.isEmpty()) {
			throw new IllegalArgumentException("Slideshow " + slideshow.id + " has no images");
		}
		// The first state inserted is the default: the first portrait slide, or the first
		// landscape slide when there are no portrait ones.
		multiState.defaultState = multiState.states.values().iterator().next();

		if (slideshow.tapEnabled) {
			OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			NextStateOverlayAction next = new NextStateOverlayAction(true);
			// A tap advances one image; when swipeStop is set it stops at the last image instead
			// of wrapping.
			next.stopAtEnd = slideshow.swipeStop;
			tap.action = next;
			multiState.bindings.add(tap);
		}
		if (slideshow.autoStart) {
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			// Seconds to milliseconds: an autoTransitionDuration of 2.5 gives 2500 ms between
			// images.
			play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
			play.stopAtEnd = slideshow.autoPlayStopAtLast;
			play.reverseDirection = slideshow.reverseImageOrder;
			play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
			play.loopCount = slideshow.loopCount;
			OnEventOverlayBinding enterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			// autoStartDelay is in seconds: 0.75 puts a 750 ms sleep before play in a sequence
			// group; 0 or less starts play right away when the view is entered.
			if (slideshow.autoStartDelay > 0) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
				OverlayActionGroup delayed = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				delayed.actions = new ArrayList<BaseOverlayAction>();
				delayed.actions.add(sleep);
				delayed.actions.add(play);
				enterView.action = delayed;
			} else {
				enterView.action = play;
			}
			multiState.bindings.add(enterView);
		}

		// One button per target image; a button in both layouts gets both bounds.
		Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
		addSlideshowButtons(buttons, slideshow, slideshow.portraitLayout, slideshow.portraitAssets, slideshow.portraitBounds, false);
		addSlideshowButtons(buttons, slideshow, slideshow.landscapeLayout, slideshow.landscapeAssets, slideshow.landscapeBounds, true);
		result.addAll(buttons.values());
		return result;
	}

	private static void addSlides(MultiStateOverlay multiState, Map<String, Asset> assets, SlideshowOverlay.Layout layout, Rect bounds, Set<String> buttonImages, boolean isLandscape) {
		// Nothing is added for an orientation without images or without slideshow bounds.
		if (assets == null || bounds == null) {
			return;
		}
		// The fallback display area is the whole slideshow at (0,0), its size taken from the
		// slideshow bounds.
		Rect display = layout != null && layout.displayBounds != null ? layout.displayBounds : new Rect(0, 0, bounds.width(), bounds.height());
		for (Map.Entry<String, Asset> entry : assets.entrySet()) {
			if (buttonImages.contains(entry.getKey())) {
				continue;
			}
			// States are shared across orientations by image id: an id present in both maps gets
			// one state holding a portrait and a landscape image.
			MultiStateOverlay.State state = multiState.states.get(entry.getKey());
			if (state == null) {
				state = new MultiStateOverlay.State(entry.getKey(), multiState);
				multiState.states.put(state.id, state);
			}
			// Slide image ids are the slideshow id plus the image id, so they stay distinct across
			// slides.
			ImageOverlay image = new ImageOverlay(multiState.id + "_" + entry.getKey());
			if (isLandscape) {
				// Each slide gets its own copy of the display rectangle, so later changes to one
				// slide's bounds do not move the others.
				image.landscapeBounds = new Rect(display);
				image.landscapeAsset = entry.getValue();
				state.landscapeChildren.add(image);
			} else {
				image.portraitBounds = new Rect(display);
				image.portraitAsset = entry.getValue();
				state.portraitChildren.add(image);
			}
		}
	}

	private static void addSlideshowButtons(Map<String, ButtonOverlay> buttons, SlideshowOverlay slideshow, SlideshowOverlay.Layout layout, Map<String, Asset> assets, Rect slideshowBounds, boolean isLandscape) {
		if (layout == null || slideshowBounds == null) {
			return;
		}
		for (SlideshowOverlay.Button slideshowButton : layout.buttons) {
			// The first layout that names a target creates its button and bindings; a second
			// layout naming the same target only adds its bounds and assets below.
			ButtonOverlay button = buttons.get(slideshowButton.targetId);
			if (button == null) {
				button = new ButtonOverlay(slideshow.id + "_button_" + slideshowButton.targetId);

				ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
				changeState.state = slideshowButton.targetId;
				changeState.target = slideshow.id;
				OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				// Stop runs before the state change in the sequence, so an auto-playing slideshow
				// halts before jumping to the chosen image.
				if (slideshowButton.stopEnabled) {
					StopOverlayAction stop = new StopOverlayAction();
					stop.target = slideshow.id;
					OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
					group.actions = new ArrayList<BaseOverlayAction>();
					group.actions.add(stop);
					group.actions.add(changeState);
					click.action = group;
				} else {
					click.action = changeState;
				}
				button.bindings.add(click);

				// The button shows as selected while the slideshow's state property equals this
				// button's target image, and as not selected otherwise.
				MatchOverlayBinding selected = new MatchOverlayBinding();
				selected.target = slideshow.id;
				selected.attributeToMatch = STATE_PROPERTY;
				selected.valueToMatch = slideshowButton.targetId;
				selected.attributeToSet = "selected";
				selected.valueToSetIfMatch = "true";
				selected.valueToSetIfNoMatch = "false";
				button.bindings.add(selected);

				buttons.put(slideshowButton.targetId, button);
			}

			// Button bounds are given within the slideshow; the button sits beside it.
			Rect bounds = new Rect(slideshowButton.bounds);
			// Example: button bounds "10,20,50,30" inside a slideshow at left 100, top 400 become
			// left 110, top 420, right 160, bottom 450 in article space.
			bounds.offset(slideshowBounds.left, slideshowBounds.top);
			// A missing id or a missing image leaves the face null instead of failing.
			Asset normal = assets == null || slideshowButton.defaultId == null ? null : assets.get(slideshowButton.defaultId);
			Asset selected = assets == null || slideshowButton.selectedId == null ? null : assets.get(slideshowButton.selectedId);
			if (isLandscape) {
				button.landscapeBounds = bounds;
				button.landscapeNormalAsset = normal;
				// The selected image serves both as the pressed face and, in landscape, as the
				// selected face; the portrait branch sets no selected face, as in readOverlay
				// where portrait has no selected slot.
				button.landscapeDownAsset = selected;
				button.landscapeSelectedAsset = selected;
			} else {
				button.portraitBounds = bounds;
				button.portraitNormalAsset = normal;
				button.portraitDownAsset = selected;
			}
		}
	}

	/**
	 * The bounds Rects are shared by reference, not copied, between the source and the new
	 * overlay.
	 */
	private static void copyOverlay(Overlay from, Overlay to) {
		to.portraitBounds = from.portraitBounds;
		to.landscapeBounds = from.landscapeBounds;
		to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
	}

	// ---------------------------------------------------------------------------------------
	// ArticleDescriptor

	private static ArticleDescriptor createArticleDescriptor(ContentStack stack, File articleDir, FolioDescriptor folio) {
		ArticleDescriptor article = new ArticleDescriptor();
		article.id = stack.id;
		article.root = articleDir;
		if (folio != null) {
			// Parts are matched by id; if the id appears more than once the last match wins, and a
			// part with no index leaves the article's index null.
			for (ArticleDescriptor part : folio.articleDescriptors) {
				if (stack.id.equals(part.id)) {
					article.index = part.index;
					article.section = part.section;
				}
			}
		}
		article.targetDimensions = stack.targetDimensions;
		article.formatVersion = stack.formatVersion;
		article.targetViewerVersion = stack.targetViewerVersion;
		article.lastUpdated = stack.lastUpdated;

		article.portraitTiles = createTiles(articleDir, stack.portraitAssets, stack.portraitOverlays, stack.layout, false);
		article.landscapeTiles = createTiles(articleDir, stack.landscapeAssets, stack.landscapeOverlays, stack.layout, true);
		// -1 means the manifest had no assets element for that orientation; 0 means one was
		// present but empty.
		article.portraitPages = article.portraitTiles == null ? -1 : article.portraitTiles.size();
		article.landscapePages = article.landscapeTiles == null ? -1 : article.landscapeTiles.size();
		article.portraitLayoutPolicy = stack.layout;
		article.landscapeLayoutPolicy = stack.layout;

		// Orientation support follows from pages: only an orientation with at least one tile
		// counts.
		boolean hasPortrait = article.portraitPages > 0;
		boolean hasLandscape = article.landscapePages > 0;
		if (hasPortrait && hasLandscape) {
			article.orientations = SupportedOrientations.BOTH;
		} else if (hasPortrait) {
			article.orientations = SupportedOrientations.PORTRAIT_ONLY;
		} else if (hasLandscape) {
			article.orientations = SupportedOrientations.LANDSCAPE_ONLY;
		} else {
			article.orientations = SupportedOrientations.NONE;
		}
		// A smoothScrolling of BOTH enables both flags; without the attribute, the result follows
		// ContentStack's initial value.
		article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
		article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;

		article.title = stack.title;
		article.description = stack.description;
		article.author = stack.author;
		article.kicker = stack.kicker;
		article.hasPhoto = stack.hasPhoto;
		article.hasVideo = stack.hasVideo;
		article.hasAudio = stack.hasAudio;
		article.hasSlideshow = stack.hasSlideshow;
		article.isAdvertisement = stack.isAdvertisement;
		article.hideFromToc = stack.hideFromToc;
		// Tags, intents and the metadata map are handed over by reference, not copied.
		article.tags = stack.tags;
		article.intents = stack.intents;
		article.otherMetadata = stack.otherMetadata;
		article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
		article.enableZooming = stack.enableZooming;
		article.isTrustedContent = stack.isTrustedContent;

		// Thumbnail paths stay relative to the article folder.
		article.portraitThumbnail = firstThumbnail(stack.portraitAssets);
		article.landscapeThumbnail = firstThumbnail(stack.landscapeAssets);
		article.tocThumbnail = stack.toc == null ? null : stack.toc.toString();
		return article;
	}

	/**
	 * Only the first content asset's thumbnail is used; null when there are no assets or the first
	 * has no thumbnail.
	 */
	private static String firstThumbnail(List<ContentStackAsset> assets) {
		if (assets == null || assets.isEmpty() || assets.get(0).thumbnail == null) {
			return null;
		}
		return assets.get(0).thumbnail.source.toString();
	}

	/**
	 * Lays the assets one after the other along the layout axis, in article space, and gives each
	 * tile the overlays that intersect it. A PDF that several paginated assets name gives them
	 * its pages in order.
	 */
	private static List<Tile> createTiles(File articleDir, List<ContentStackAsset> assets, List<Overlay> overlays, LayoutType layout, boolean isLandscape) {
		// null, not an empty list, marks an orientation with no assets element, which
		// createArticleDescriptor turns into -1 pages.
		if (assets == null) {
			return null;
		}
		List<Tile> tiles = new ArrayList<Tile>(assets.size());
		// Counts pages handed out per PDF source within this orientation only; the landscape call
		// starts again at page 1.
		Map<Uri, Integer> pdfPages = new HashMap<Uri, Integer>();
		int offset = 0;
		for (ContentStackAsset asset : assets) {
			AssetRendition content = asset.content;
			int pageIndex = 0;
			// Example: three paginated assets naming the same PDF get pages 1, 2 and 3; a
			// non-paginated PDF or any other type gets page 0.
			if (content.type == AssetType.PDF && content.paginated) {
				Integer previous = pdfPages.get(content.source);
				pageIndex = previous == null ? 1 : previous + 1;
				pdfPages.put(content.source, pageIndex);
			}

			int width = content.size.width;
			int height = content.size.height;
			Rect bounds;
			// Example: in a horizontal layout three 1024-wide assets sit at x 0, 1024 and 2048;
			// any other layout stacks them vertically by height.
			if (layout == LayoutType.HORIZONTAL) {
				bounds = new Rect(offset, 0, offset + width, height);
				offset += width;
			} else {
				bounds = new Rect(0, offset, width, offset + height);
				offset += height;
			}

			// The tile's index is its position in the list, and thumbnail and scrubber use page 0
			// and may be null.
			Tile tile = new Tile(tiles.size(), createAsset(articleDir, content, pageIndex), bounds,
					createAsset(articleDir, asset.thumbnail, 0), createAsset(articleDir, asset.scrubber, 0));
			if (overlays != null) {
				for (Overlay overlay : overlays) {
					// Every overlay in this list has bounds for this orientation, because
					// readContentStack splits overlays by bounds; edge-touching overlays are not
					// attached.
					if (Rect.intersects(bounds, isLandscape ? overlay.landscapeBounds : overlay.portraitBounds)) {
						tile.overlays.add(overlay);
					}
				}
			}
			tiles.add(tile);
		}
		return tiles;
	}

	// ---------------------------------------------------------------------------------------
	// Values

	private static Asset createAsset(File articleDir, AssetRendition rendition, int pageIndex) {
		// A null rendition, such as an absent thumbnail or scrubber, gives a null asset.
		if (rendition == null) {
			return null;
		}
		// The rendition source was kept unresolved when read; it is resolved against the article
		// folder only now.
		return createAsset(rendition.type, resolve(articleDir, rendition.source.toString()), pageIndex, rendition.size);
	}

	private static Asset createAsset(File articleDir, OverlayAsset asset) {
		return createAsset(asset.type, resolve(articleDir, asset.source), 0, asset.size);
	}

	private static Asset createAsset(AssetType type, Uri uri, int pageIndex, Dimension size) {
		// Any type other than PDF or HTML becomes a raster asset; only PDF assets keep the page
		// index.
		switch (type) {
			case PDF:
				return new PdfAsset(uri, pageIndex, size);
			case HTML:
				return new HtmlAsset(uri, size);
			default:
				return new RasterAsset(uri, size);
		}
	}

	/**
	 * A path without a scheme names a file under the article folder; anything else is kept.
	 */
	private static Uri resolve(File articleDir, String source) {
		Uri uri = Uri.parse(source);
		// Example: "media/clip.mp4" under the article folder becomes a file Uri to that file; a
		// value with a scheme such as http or navto is returned as parsed.
		return uri.getScheme() != null ? uri : Uri.fromFile(new File(articleDir, source));
	}

	private static Version readTargetViewerVersion(XmlPullParser parser) {
		String value = attribute(parser, "targetViewerVersion");
		// Absent means the shared default from FolioXmlParserConstants rather than null.
		return value == null ? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION : Version.fromString(value);
	}

	/**
	 * Reads the orientation attribute: true for "landscape", false for "portrait".
	 */
	private static boolean readOrientation(XmlPullParser parser) throws XmlPullParserException {
		String value = requiredAttribute(parser, "orientation");
		if ("landscape".equals(value)) {
			return true;
		}
		if ("portrait".equals(value)) {
			return false;
		}
		throw new XmlPullParserException("Unknown orientation " + value, parser, null);
	}

	/**
	 * "WxH", e.g. "768x1024".
	 */
	private static Dimension parseSize(String value) {
		// Example: "768x1024" gives 768 by 1024; "768" or "1x2x3" throws, and a non-numeric part
		// throws NumberFormatException.
		String[] parts = value.split("x");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Size needs to be WIDTHxHEIGHT: " + value);
		}
		return new Dimension(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	/**
	 * "x,y,width,height", e.g. "10,20,300,200".
	 */
	private static Rect parseRect(String value) {
		// Example: "10,20,300,200" gives left 10, top 20, right 310, bottom 220; any count other
		// than four parts throws.
		String[] parts = value.split(",");
		if (parts.length != 4) {
			throw new IllegalArgumentException("Bounds need to be x,y,width,height: " + value);
		}
		int x = Integer.parseInt(parts[0].trim());
		int y = Integer.parseInt(parts[1].trim());
		return new Rect(x, y, x + Integer.parseInt(parts[2].trim()), y + Integer.parseInt(parts[3].trim()));
	}

	/**
	 * Takes the same class lock as DistributionXmlParser.parseDate, so both readers' date parsing
	 * is serialized together.
	 */
	private static Date parseDate(String value) throws ParseException {
		// the date formatter is shared
		synchronized (BaseXmlParser.class) {
			return parseDateString(value);
		}
	}

	private static String attribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	private static String requiredAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
		String value = parser.getAttributeValue(null, name);
		if (value == null) {
			// The message names the element being read, which locates the missing attribute in a
			// large Article.xml.
			throw new XmlPullParserException("<" + parser.getName() + "> needs attribute " + name, parser, null);
		}
		return value;
	}

	private static String stringAttribute(XmlPullParser parser, String name, String defaultValue) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? defaultValue : value;
	}

	private static boolean booleanAttribute(XmlPullParser parser, String name, boolean defaultValue) {
		return convertToBoolean(parser.getAttributeValue(null, name), defaultValue);
	}

	private static int intAttribute(XmlPullParser parser, String name, int defaultValue) {
		return convertToInt(parser.getAttributeValue(null, name), defaultValue);
	}

	private static float floatAttribute(XmlPullParser parser, String name, float defaultValue) {
		String value = parser.getAttributeValue(null, name);
		// A malformed float throws NumberFormatException, which the public methods wrap as
		// FolioReaderException.
		return value == null ? defaultValue : Float.parseFloat(value);
	}

	/**
	 * "#RRGGBB" or "#AARRGGBB".
	 */
	private static int colorAttribute(XmlPullParser parser, String name, int defaultValue) {
		String value = parser.getAttributeValue(null, name);
		// Color.parseColor throws IllegalArgumentException for an unrecognised value, which also
		// ends the read.
		return value == null ? defaultValue : Color.parseColor(value);
	}

	private static Rect rectAttribute(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		// Absent bounds give null, which the callers read as the overlay not being present in that
		// orientation.
		return value == null ? null : parseRect(value);
	}

	/**
	 * Moves to the next child element of the current one: true on its start tag, false on the
	 * current element's end tag.
	 */
	private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Text, whitespace and comment events between children are passed over; a truncated file
		// ends in an error rather than a normal return.
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				return true;
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
		}
		return false;
	}

	private static void skipUnknown(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Logged at debug level and consumed with its subtree, so unknown elements do not stop
		// reading.
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Skipping unexpected element <%s>", parser.getName());
		skipTag(parser);
	}

	/**
	 * Accepts null for a file that failed to open; a close failure is ignored so it cannot replace
	 * the result or the exception already being thrown.
	 */
	private static void close(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
	}
}
