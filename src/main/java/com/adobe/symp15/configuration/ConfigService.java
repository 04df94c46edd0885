/*
 * Fetches viewer-role endpoints from a remote configuration service over HTTP.
 * getViewerRoleEndpoints builds a versioned URL with query parameters, opens a connection through
 * HttpUtils and sends an optional If-Modified-Since header. On success it hands the response body
 * to ConfigXmlParser and records the Last-Modified header. Failures are logged rather than thrown,
 * so callers always get a ViewerRoleResponse, whose endpoint map may be empty. The
 * _hasRetrievedEndpoints flag records whether any call has succeeded.
 */
package com.adobe.symp15.configuration;

import com.adobe.symp15.configuration.exceptions.ConfigParserException;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService {
  /**
   * Set only after a successful fetch and never reset, so it stays true through later failures or
   * not-modified replies.
   */
  private boolean _hasRetrievedEndpoints = false;
  private ConfigXmlParser _configParser;
  private HttpUtils _httpUtils;

  @Inject
  public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
    _configParser = configParser;
    _httpUtils = httpUtils;
  }

  /**
   * Fetches viewer role endpoint information from a Config service.
   */
  public ViewerRoleResponse getViewerRoleEndpoints(String baseUrl, String accountId,
      String integratorId, String ifModifiedSince) {
    HttpURLConnection connection = null;
    ViewerRoleResponse vrr = new ViewerRoleResponse();
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("role", "viewer"));
    if (!Strings.isNullOrEmpty(integratorId)) {
      nvps.add(new BasicNameValuePair("integratorId", integratorId));
    }

    try {
      // E.g. base B with account id 42 gives B/1/accounts/42; a null or empty account id leaves
      // B/1.
      String url = baseUrl + "/1";
      if (!Strings.isNullOrEmpty(accountId)) {
        url += "/accounts/" + accountId;
      }
      connection = _httpUtils.createConnection(url, nvps);
      // A null connection skips the request, and the default empty response is returned.
      if (connection != null) {
        connection.setReadTimeout(5000); // Reading from the response body will timeout after 5 seconds
        if (!Strings.isNullOrEmpty(ifModifiedSince)) {
          connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
        }
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (HttpUtils.isHttpSuccessful(responseCode)) {
          vrr.lastModifiedDate = connection.getHeaderField("Last-Modified");
          vrr.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
          _hasRetrievedEndpoints = true;
        } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
          DpsLog.i(DpsLogCategory.CONFIG,
              "Successfully communicated with Config Service, but data has not changed since we last checked.");
        }
      }
    } catch (IOException ex) {
      DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
    } catch (ConfigParserException ex) {
      DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
    } finally {
      // Runs on every path, including I/O and parse failures, so the connection is always
      // released.
      if (connection != null) {
        connection.disconnect();
      }
    }

    return vrr;
  }
  
  public boolean hasRetrievedEndpoints() {
    return _hasRetrievedEndpoints;
  }

  /**
   * Defaults are a null date and an empty map, returned unchanged whenever nothing was fetched.
   */
  class ViewerRoleResponse {
    String lastModifiedDate = null;
    Map<String, String> endpoints = new HashMap<String, String>(0);
  }
}
