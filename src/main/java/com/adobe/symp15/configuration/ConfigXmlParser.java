package com.adobe.symp15.configuration;

import com.adobe.symp15.configuration.exceptions.ConfigParserException;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.BaseXmlParser;
import com.adobe.symp15.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser {
  /**
   * Accepted api versions form the inclusive range 1 to 2; anything outside it is skipped.
   */
  private int _minimumSupportedApiVersion = 1;
  private int _maximumSupportedApiVersion = 2;

  @Inject
  public ConfigXmlParser() {
  }

  /**
   * Parses viewer role endpoint information from an InputStream
   * 
   * @param configXmlIS InputStream containing xml which may contain viewer role endpoint information.
   * @return endpoints - a Map containing all the relevant endpoint and version information contained within the
   *         InputStream.
   * @throws ConfigParserException
   */
  public Map<String, String> parseViewerRoles(InputStream configXmlIS) throws ConfigParserException {
    Map<String, String> endpoints = new HashMap<String, String>();

    try {
      XmlPullParser parser = createParser(configXmlIS);

      parser.nextTag();
      // The root must be <result>; otherwise XmlPullParserException is thrown and surfaces as
      // ConfigParserException.
      parser.require(XmlPullParser.START_TAG, null, "result");

      // Each child is fully consumed by a helper or skipTag, so the next END_TAG reached here is
      // the root's own.
      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
          continue;
        }

        String tagName = parser.getName();
        if (tagName.equals("apis")) {
          // putAll means a later section overwrites keys of the same name from an earlier one.
          endpoints.putAll(parseApis(parser));
        } else if (tagName.equals("endpoints")) {
          endpoints.putAll(parseEndpoints(parser));
        } else {
          DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
          skipTag(parser);
        }
      }
    } catch (IOException iex) {
      throw new ConfigParserException(iex);
    } catch (XmlPullParserException ex) {
      throw new ConfigParserException(ex);
    } finally {
      // The stream is closed here on every path, so callers must not reuse it.
      if (configXmlIS != null) {
        try {
          configXmlIS.close();
        } catch (Exception ex) {
          // Failures while closing the stream are ignored.
        }
      }
    }

    return endpoints;
  }

  /**
   * Parses a map of endpoints from an endpoints tag.
   * 
   * @param parser
   * @return a Map of endpoints represented by their String key.
   * @throws XmlPullParserException
   * @throws IOException
   */
  private Map<String, String> parseEndpoints(final XmlPullParser parser) throws XmlPullParserException, IOException {
    Map<String, String> endpoints = new HashMap<String, String>();
    parser.require(XmlPullParser.START_TAG, null, "endpoints");
    // Each child's name becomes the key and its text the value, e.g. <a>x</a> gives "a" -> "x"; a
    // repeated name keeps the last.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();
      endpoints.put(name, readXmlTextNoFail(parser));
    }

    return endpoints;
  }

  /**
   * Parses API information from an apis tag. Of the supported API versions, the newest one is used.
   * 
   * @param parser
   * @return a Map containing the external sign-in URL and its API version, or an empty Map if none was found.
   * @throws XmlPullParserException
   * @throws IOException
   */
  private Map<String, String> parseApis(final XmlPullParser parser) throws XmlPullParserException, IOException,
      ConfigParserException {
    Map<String, String> endpoints = new HashMap<String, String>();
    parser.require(XmlPullParser.START_TAG, null, "apis");

    String newestServiceAuthURL = null;
    // Starting at 0 lets the first supported version win the comparison.
    int newestVersion = 0;
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();
      if (name.equals("api")) {
        String versionStr = parser.getAttributeValue(null, "version");
        // A missing or non-numeric version stays -1, which is below the minimum and gets skipped.
        int version = -1;
        try {
          version = Integer.parseInt(versionStr);
        } catch (NumberFormatException ex) {
          DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionStr);
        }
        
        if (_minimumSupportedApiVersion > version) {
          DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionStr);
          skipTag(parser);
        } else if (version > newestVersion && version <= _maximumSupportedApiVersion) {
          newestServiceAuthURL = parseApi(parser);
          newestVersion = version;
        } else {
          skipTag(parser);
        }
      } else {
        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
        skipTag(parser);
      }
    }

    // Only the newest supported api counts. If it yields no URL, nothing is emitted, even when an
    // older one had one.
    if (!Strings.isNullOrEmpty(newestServiceAuthURL)) {
      endpoints.put("external_signin", newestServiceAuthURL);
      endpoints.put("external_signin_version", Integer.toString(newestVersion));
    } else {
      DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
    }

    return endpoints;
  }

  /**
   * Parses API information from the api tag and returns either the serviceAuthURL or, if that is missing, the
   * combination of serviceHost and servicePath.
   * 
   * @param parser
   * @return API representation containing serviceHost and servicePath or a serviceAuthUrl.
   * @throws XmlPullParserException
   * @throws IOException
   */
  private static String parseApi(final XmlPullParser parser) throws XmlPullParserException, IOException {
    String serviceHost = null;
    String servicePath = null;
    String serviceAuthUrl = null;

    parser.require(XmlPullParser.START_TAG, null, "api");
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();
      if (name.equals("serviceHost")) {
        serviceHost = readXmlTextNoFail(parser);
      } else if (name.equals("servicePath")) {
        servicePath = readXmlTextNoFail(parser);
      } else if (name.equals("serviceAuthURL")) {
        serviceAuthUrl = readXmlTextNoFail(parser);
      } else {
        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
        skipTag(parser);
      }
    }

    String api;
    // A non-empty serviceAuthURL wins. Otherwise host plus path is used, with path optional. With
    // neither present the result is null or empty.
    if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
      // Construct an API URL from Service Host and Service Path
      api = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
    } else {
      api = serviceAuthUrl;
    }

    return api;
  }
}
