/*
 * Reads application settings from a bundled raw XML resource into a flat map. getSettings opens
 * the resource and lets the nested parser fill the map; a missing or malformed file is logged, and
 * whatever was parsed before the error is returned. Only Android elements are read. Nested element
 * names are joined with slashes into keys, and leaf text becomes the value. Rendition elements
 * under SupportedRenditions are collected as TargetDimension objects, and a recognised store tag
 * under Marketplace is recorded by name.
 */
package com.adobe.symp15.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.adobe.symp15.R;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {
  private Context _context;

  @Inject
  public LocalSettingsReader(Context context) {
    _context = context;
  }

  /**
   * Never returns null; the map is filled in place, so parse errors keep the entries added before
   * them.
   */
  @SuppressWarnings("resource")
  public Map<String, Object> getSettings() {
    Map<String, Object> settings = new HashMap<String, Object>();

    try {
      InputStream assetStream = _context.getResources().openRawResource(R.raw.application_settings);
      AppSettingsXmlParser.parseAppSettingsXml(assetStream, settings);
    } catch (Resources.NotFoundException e) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
    } catch (XmlPullParserException e) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
    } catch (IOException e) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
    }

    return settings;
  }

  private static class AppSettingsXmlParser extends BaseXmlParser {
    public static void parseAppSettingsXml(InputStream appSettingXmlIS, Map<String, Object> settings)
        throws XmlPullParserException, IOException {
      XmlPullParser parser = createParser(appSettingXmlIS);

      parser.nextTag();

      try {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_TAG) {
          if (parser.getEventType() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();
            // The root Settings element is passed over so its children are visited; any element
            // other than Android is skipped whole.
            if (!"Settings".equals(tagName)) {
              if ("Android".equals(tagName)) {
                processAndroidTag(parser, settings);
              } else {
                skipTag(parser);
              }
            }
          }

          eventType = parser.next();
        }
      } finally {
        if (appSettingXmlIS != null) {
          try {
            appSettingXmlIS.close();
          } catch (Exception ex) {
            /* Do nothing; we'll still return any settings we've found so far */
          }
        }
      }
    }

    private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings)
        throws XmlPullParserException, IOException {
      // Moving off the Android start tag keeps processSubTag from treating Android as one of its
      // own children.
      parser.next(); // Skip the <Android> element
      processSubTag(parser, settings, "");
    }

    private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String currentTagPath)
        throws XmlPullParserException, IOException {
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String tagName = parser.getName();

          // Because startsWith is used, Rendition elements at any depth below SupportedRenditions
          // are collected, not only direct children.
          if (currentTagPath.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
            processRenditionTag(parser, settings);
          }

          String text = readXmlTextNoFail(parser).trim();

          // E.g. Android > Marketplace (no text) > GooglePlay: the walk recurses with path
          // Marketplace/, and GooglePlay is stored as the Marketplace value.
          if (currentTagPath.startsWith("Marketplace")
              && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))) {
            settings.put("Marketplace", tagName);
          }

          // Leaf text goes under the slash-joined path, e.g. Library/Title for Android > Library >
          // Title; an element with no text is walked as a container.
          if (!Strings.isNullOrEmpty(text)) {
            settings.put(currentTagPath.concat(tagName), text);
          } else {
            processSubTag(parser, settings, currentTagPath.concat(tagName + "/"));
          }
        }

        eventType = parser.next();
      }

    }

    private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
      String shortEdgeAsString = parser.getAttributeValue(null, "ShortEdge");
      String longEdgeAsString = parser.getAttributeValue(null, "LongEdge");

      // A rendition missing either attribute is ignored without logging.
      if (shortEdgeAsString == null || longEdgeAsString == null)
        return;

      Integer shortEdge = Ints.tryParse(shortEdgeAsString);
      Integer longEdge = Ints.tryParse(longEdgeAsString);

      // Ints.tryParse gives null for non-numeric text, so such renditions are dropped as well.
      if (shortEdge == null || longEdge == null)
        return;

      @SuppressWarnings("unchecked")
      Collection<TargetDimension> supportedRenditions = (Collection<TargetDimension>) settings
          .get("SupportedRenditions");

      // The list is created on the first valid rendition and stored under the key that later calls
      // look up.
      if (supportedRenditions == null) {
        supportedRenditions = new ArrayList<TargetDimension>();
        settings.put("SupportedRenditions", supportedRenditions);
      }

      try {
        // Long edge comes first: ShortEdge 768 and LongEdge 1024 become TargetDimension(1024,
        // 768); a rejected pair is logged and dropped.
        supportedRenditions.add(new TargetDimension(longEdge, shortEdge));
      } catch (IllegalArgumentException e) {
        DpsLog.e(DpsLogCategory.SETTINGS, e);
      }
    }
  }
}
