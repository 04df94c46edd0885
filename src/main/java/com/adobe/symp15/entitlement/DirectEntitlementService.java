/*
 * Sends a SignInWithCredentials request to the endpoint held in settings and turns the reply into
 * a DirectEntitlementResponse. The protocol version setting picks how the credentials travel, and
 * DeviceUtils supplies the app and device parameters. HttpUtils opens the connection and
 * DirectEntitlementParser reads a successful body. Early exits return the default response: code
 * -1 with a null token.
 */
package com.adobe.symp15.entitlement;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Service for obtaining an authentication token from the configured server
 * via the direct entitlement protocol.
 * 
 */
@Singleton
public class DirectEntitlementService {

	/**
	 * Set once by the injected constructor and only read afterwards.
	 */
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;

	/**
	 * Constructor
	 */
	@Inject
	public DirectEntitlementService(SignalFactory signalFactory, HttpUtils http,
			SettingsService settings, DeviceUtils deviceUtils, DirectEntitlementParser parser) {
		_httpUtils = http;
		_settingsService = settings;
		_deviceUtils = deviceUtils;
		_xmlParser = parser;
	}

	/**
	 * Returns a token entitlement response for the given username and password.
	 * The result carries the parsed token when the server answered successfully;
	 * otherwise the result has a null token. Unsuccessful response codes are
	 * logged and stored in the result; connection and parse failures are thrown.
	 */
	public DirectEntitlementResponse getToken(String username, String password) throws Exception {

		DirectEntitlementResponse result = new DirectEntitlementResponse();
		// With a missing credential no request is made, and the caller gets the default response
		// (httpResponseCode -1, token null).
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			return result;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// With version 1 the credentials go as GET parameters, and with version 2 as an XML POST
		// body. Any other value keeps GET but sends no credentials at all, only the device
		// parameters.
		int entitlementVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
		String httpMethod = "GET"; // default
		String postPayload = null;

		if (entitlementVersion == 1) {
			// GET, credentials as request parameters
			params.add(new BasicNameValuePair("emailAddress", username));
			params.add(new BasicNameValuePair("password", password));
		} else if (entitlementVersion == 2) {
			// POST, payload in XML format
			httpMethod = "POST";
			// The parser XML-escapes both values, so a password such as a<b is sent as a&lt;b.
			postPayload = _xmlParser.createCredentialsPayload(username, password);
		}

		// The device parameters are added for every version, after any credential parameters.
		params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
		params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

		HttpURLConnection conn = null;
		try {
			final String entitlementHostUrl = _settingsService
					.getString("Endpoints/DirectEntitlement");
			if (!Strings.isNullOrEmpty(entitlementHostUrl)) {

				List<Header> headers = new ArrayList<Header>();
				headers.add(new BasicHeader("Accept", "application/xml"));

				// The connection targets the host joined with "/SignInWithCredentials", asks for
				// and sends "application/xml", and uses the method chosen above.
				conn = _httpUtils.createConnection(UriUtils.combinePathParts(entitlementHostUrl,
						"/SignInWithCredentials"), params, postPayload, headers, "application/xml",
						httpMethod, 0L);

				if (conn != null) {

					conn.connect();
					int statusCode = conn.getResponseCode();
					if (HttpUtils.isHttpSuccessful(statusCode)) {
						// On success the parsed response replaces the default one entirely. Parse
						// failures propagate as DirectEntitlementParserException, and the parser
						// closes the stream.
						result = _xmlParser.parseSignInResponse(conn.getInputStream());
					} else {
						// On a non-success status only the status is kept, so the token stays null
						// and errorCode is not read.
						result.httpResponseCode = statusCode;
						DpsLog.e(DpsLogCategory.ENTITLEMENT,
								"Unsuccessful response code [%d] received from direct entitlement server.",
								statusCode);
					}

				} else {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s",
							entitlementHostUrl);
				}
			} else {
				DpsLog.e(DpsLogCategory.ENTITLEMENT,
						"direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
			}

		} finally {
			if (conn != null) {
				// Running disconnect in finally releases the connection even when connect,
				// getResponseCode or parsing throws.
				conn.disconnect();
			}
		}

		// Ensures the caller always receives a non-null response object.
		if (result == null) {
			result = new DirectEntitlementResponse();
		}

		return result;
	}
}
