package com.adobe.symp15.distribution;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.library.operation.exceptions.ManifestRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.MetadataRetrievalFailedException;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.logging.LoggingService.ClientEvent;
import com.adobe.symp15.logging.LoggingService.ClientEventErrorType;
import com.adobe.symp15.logging.LoggingService.ClientEventPayload;
import com.adobe.symp15.logging.LoggingService.ClientEventUnderlyingReason;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.SignalFactory.SignalImpl;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.SharedPreferencesFactory;
import com.adobe.symp15.utils.UriUtils;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the distribution (fulfillment) server: the folio catalogue, download quota,
 * entitlement verification, manifests, metadata, download completion, previews and part URLs.
 * Every call carries the entitlement ticket as the query parameter "ticket"; in the content
 * viewer (no AccountId) the ticket comes from signing in here, which is why this class is also the
 * AuthenticationProvider of that mode. The protocol is written down in README.md.
 */
@Singleton
public class DistributionService implements AuthenticationProvider
{
	/**
	 * Injected fields are set after construction, so they are unavailable inside the constructor.
	 */
	@Inject
	HttpUtils _httpUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	DistributionXmlParser _xmlParser;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	LoggingService _loggingService;
	@Inject
	BitmapFactory _bitmapFactory;

	SharedPreferencesFactory _sharedPreferencesFactory;

	private SignalImpl<Boolean> _authenticationChangedSignal = null;

	/**
	 * Answer of a catalogue request. descriptors stays null unless the server sent a list;
	 * lastModified is the server's Last-Modified, to be sent back on the next request.
	 */
	public static class GetFoliosResponse
	{
		public List<FolioDescriptor> descriptors = null;
		public int responseCode = 0;
		/**
		 * Set only on a 401. A 304 leaves descriptors null without being an error.
		 */
		public boolean ticketIsExpired = false;
		public String lastModified = null;

		@Override
		public String toString()
		{
			return String.format("GetFoliosResponse[responseCode=%d, ticketIsExpired=%s, lastModified=%s, descriptors=%s]",
					responseCode, ticketIsExpired, lastModified, descriptors == null ? null : descriptors.size());
		}
	}

	@Inject
	public DistributionService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_authenticationChangedSignal = signalFactory.<Boolean> createSignal();
	}

	/**
	 * Asks for the whole catalogue. With the last-modified value of the previous answer the server
	 * answers 304 when nothing changed. Returns null when the server could not be reached.
	 */
	public GetFoliosResponse getFolios(String serverLastModified, String renditions)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// With null renditions the parameter is left out of the request.
		if (renditions != null)
		{
			params.add(new BasicNameValuePair("renditions", renditions));
		}
		return requestFolios(params, serverLastModified, ClientEvent.VIEWER_ISSUELIST_ERROR);
	}

	/**
	 * Asks for the catalogue entries of one product id.
	 */
	public GetFoliosResponse getFolio(String productId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("productId", productId));
		// No last-modified value is sent, so the answer is always a full one.
		return requestFolios(params, null, ClientEvent.VIEWER_CATALOG_ERROR);
	}

	/**
	 * Whether the publisher's download quota still allows a download. Never throws.
	 */
	public boolean verifyDownloadAllowed()
	{
		HttpURLConnection conn = null;
		try
		{
			// A null connection, an exception or any non-2xx answer all count as not allowed.
			conn = _httpUtils.createConnection(originUrl("/quota"), ticketParams());
			if (conn != null)
			{
				conn.connect();
				int status = conn.getResponseCode();
				if (HttpUtils.isHttpSuccessful(status))
				{
					return true;
				}
				// A 403 is reported as the publisher's quota being exceeded. Every other failure
				// is reported as a failed request.
				log(null, ClientEvent.VIEWER_ENTITLEMENT_REJECTION, ClientEventErrorType.FAILURE_RESPONSE,
						status == HttpURLConnection.HTTP_FORBIDDEN ? ClientEventUnderlyingReason.PUBLISHER_QUOTA_EXCEEDED
								: ClientEventUnderlyingReason.REQUEST_FAILED, conn, status);
			}
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while checking the download quota.");
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return false;
	}

	/**
	 * Asks the server whether this user or device may download the folio. Returns null when it
	 * may not or on any failure; never throws.
	 */
	public EntitlementVerificationResponse verifyEntitlement(Folio folio)
	{
		EntitlementVerificationResponse result = null;
		HttpURLConnection conn = null;
		try
		{
			// POSTed with no form body. Only the ticket in the query identifies the caller.
			conn = _httpUtils.createConnection(folioUrl(folio, "/entitlement"), ticketParams(), null, "POST");
			if (conn != null)
			{
				conn.connect();
				int status = conn.getResponseCode();
				if (HttpUtils.isHttpSuccessful(status))
				{
					result = _xmlParser.parseEntitlement(conn.getInputStream());
					// The download start is logged only after the answer parsed, so a parse
					// failure is not counted as a start.
					_loggingService.createLogBuilder().setIssueId(folio.getId()).setClientEvent(ClientEvent.ISSUE_DOWNLOAD_STARTED).send();
				}
				else
				{
					log(folio.getId(), ClientEvent.VIEWER_ENTITLEMENT_REJECTION, ClientEventErrorType.ENTITLEMENT,
							ClientEventUnderlyingReason.REQUEST_FAILED, conn, status);
				}
			}
		}
		catch (DistributionParserException e)
		{
			log(folio.getId(), ClientEvent.VIEWER_ENTITLEMENT_REJECTION, ClientEventErrorType.XML_PARSE,
					ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, conn, 0);
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while verifying the entitlement of %s.", folio);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * The folio's sections and parts (ids, versions, sizes, md5, priorities).
	 */
	public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
	{
		try
		{
			return retrieveFolio(folio, "/manifest");
		}
		catch (MetadataRetrievalFailedException e)
		{
			// Metadata failures from the shared request are rethrown as manifest failures with the
			// same error code.
			throw new ManifestRetrievalFailedException(e.getErrorCode());
		}
	}

	/**
	 * The folio's article metadata (titles, kickers, ...).
	 */
	public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException
	{
		return retrieveFolio(folio, "/metadata");
	}

	/**
	 * Tells the server the download is complete. Only an accepted nonce makes the download count.
	 */
	public boolean sendDownloadComplete(Folio folio, String nonce)
	{
		boolean result = false;
		HttpURLConnection conn = null;
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// The nonce goes in the POST body, and the ticket in the query.
		form.add(new BasicNameValuePair("nonce", nonce));
		try
		{
			conn = _httpUtils.createConnection(folioUrl(folio, "/complete"), ticketParams(), form, "POST");
			if (conn != null)
			{
				conn.connect();
				int status = conn.getResponseCode();
				result = HttpUtils.isHttpSuccessful(status);
				if (!result)
				{
					log(folio.getId(), ClientEvent.VIEWER_ENTITLEMENT_REJECTION, ClientEventErrorType.FAILURE_RESPONSE,
							ClientEventUnderlyingReason.REQUEST_FAILED, conn, status);
				}
			}
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while sending download complete for %s.", folio);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * The preview image's URL. Folio, orientation and preview version are in the path, since the
	 * image cache ignores the query.
	 */
	public String getLibraryPreviewURL(Folio folio, Orientation orientation)
	{
		// Putting the version in the path gives each new preview a new URL, so a cached old image
		// is not served.
		int version = orientation == Orientation.LANDSCAPE ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
		return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
				"/folios/" + Uri.encode(folio.getId()) + "/preview/" + orientation.name().toLowerCase(Locale.US) + "/" + version + ".png");
	}

	/**
	 * Downloads and decodes the preview image; null on failure. The caller owns the reference.
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException
	{
		RefCountedBitmap result = null;
		HttpURLConnection conn = null;
		try
		{
			conn = _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null);
			if (conn != null)
			{
				conn.connect();
				if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
				{
					InputStream is = conn.getInputStream();
					byte[] data;
					try
					{
						data = ByteStreams.toByteArray(is);
					}
					finally
					{
						is.close();
					}
					// Checked after the full download and before the costly decode.
					// Thread.interrupted() clears the flag, so the exception carries the
					// interruption instead.
					if (Thread.interrupted())
					{
						throw new InterruptedException();
					}
					result = _bitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while downloading the %s preview of %s.", orientation, folio);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * URL of a part's zip, ticket included: fetch it without further query parameters; it
	 * answers Range requests.
	 */
	public String getPartURL(FolioPart<?> part)
	{
		String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
				"/folios/" + Uri.encode(part.getFolio().getId()) + "/parts/" + Uri.encode(part.getId()) + ".zip");
		String query = _httpUtils.encodeUrlParameters(ticketParams());
		// The ticket is appended only when one exists. Otherwise the bare URL is returned, with no
		// trailing "?".
		return query.isEmpty() ? url : url + "?" + query;
	}

	// //////////////////////////////////////////// AuthenticationProvider ////////////////////////////////////////////

	/**
	 * Signs in with user name and password, or with a token, and keeps the ticket the server
	 * hands out. Returns false when the server refuses.
	 */
	@Override
	public boolean authenticate(String username, String password, String token) throws Exception
	{
		// A token alone is enough. Without one, both user name and password are required.
		if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
		{
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
					"Empty username or password with empty token", false);
		}

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// A token takes precedence over credentials when both are given.
		if (Strings.isNullOrEmpty(token))
		{
			form.add(new BasicNameValuePair("emailAddress", username));
			form.add(new BasicNameValuePair("password", password));
		}
		else
		{
			form.add(new BasicNameValuePair("authToken", token));
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The device id travels in the query, and the credentials in the POST body.
		params.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

		String ticket = null;
		HttpURLConnection conn = _httpUtils.createConnection(originUrl("/signin"), params, form, "POST");
		if (conn != null)
		{
			// Only the disconnect is guaranteed. Network and parse exceptions reach the caller,
			// since this method declares throws Exception.
			try
			{
				conn.connect();
				int status = conn.getResponseCode();
				if (HttpUtils.isHttpSuccessful(status))
				{
					ticket = _xmlParser.parseSignIn(conn.getInputStream());
				}
				else
				{
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Sign-in refused with response code [%d].", status);
				}
			}
			finally
			{
				conn.disconnect();
			}
		}

		// An empty ticket from a successful answer counts as a refusal and leaves the stored
		// sign-in untouched.
		if (!Strings.isNullOrEmpty(ticket))
		{
			setSignedIn(ticket);
			return true;
		}
		return false;
	}

	@Override
	public boolean isAuthenticated()
	{
		return getPrefs().getBoolean("distributionLoggedIn", false);
	}

	@Override
	public void logout()
	{
		// Signing out when already signed out does nothing and sends no signal.
		if (isAuthenticated())
		{
			setSignedIn(null);
		}
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal()
	{
		return _authenticationChangedSignal;
	}

	// //////////////////////////////////////////// PRIVATE ////////////////////////////////////////////

	private android.content.SharedPreferences getPrefs()
	{
		return _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the sign-in ticket (null signs out) and announces the change.
	 */
	private void setSignedIn(String ticket)
	{
		boolean wasAuthenticated = isAuthenticated();
		Editor editor = getPrefs().edit();
		// With SharedPreferences, putString with null removes the key.
		editor.putString("distributionTicket", ticket);
		editor.putBoolean("distributionLoggedIn", ticket != null);
		// apply() writes to disk later, but the in-memory preferences change at once.
		// isAuthenticated() right after this call already sees the new value.
		editor.apply();
		// The signal fires only when the signed-in state flips. A new ticket while already signed
		// in only replaces the stored one.
		if (wasAuthenticated != (ticket != null))
		{
			_authenticationChangedSignal.dispatch(ticket != null);
		}
	}

	/**
	 * The ticket as a query parameter list: the sign-in ticket in the content viewer, the device
	 * ticket of the entitlement server otherwise. Empty when there is no ticket.
	 */
	private List<NameValuePair> ticketParams()
	{
		// In the content viewer the sign-in ticket is used. Elsewhere, the entitlement server's
		// device ticket is used.
		String ticket = _settingsService.isAdobeContentViewer() ? getPrefs().getString("distributionTicket", null)
				: _entitlementService.getTicket();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!Strings.isNullOrEmpty(ticket))
		{
			params.add(new BasicNameValuePair("ticket", ticket));
		}
		return params;
	}

	private String originUrl(String path)
	{
		return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"), path);
	}

	private String folioUrl(Folio folio, String path)
	{
		return originUrl("/folios/" + Uri.encode(folio.getId()) + path);
	}

	private GetFoliosResponse requestFolios(List<NameValuePair> params, String lastModified, ClientEvent errorEvent)
	{
		GetFoliosResponse result = null;
		HttpURLConnection conn = null;
		// The caller's list is extended in place. Both callers pass a fresh list.
		params.addAll(ticketParams());
		try
		{
			conn = _httpUtils.createConnection(originUrl("/folios"), params);
			if (conn != null)
			{
				// Must be set before connect(): HttpURLConnection refuses request properties once
				// connected.
				if (!Strings.isNullOrEmpty(lastModified))
				{
					conn.setRequestProperty("If-Modified-Since", lastModified);
				}
				conn.connect();
				// From here on a response object is returned, even when parsing fails. The only
				// exception is an IOException, which returns null.
				result = new GetFoliosResponse();
				result.responseCode = conn.getResponseCode();
				if (HttpUtils.isHttpSuccessful(result.responseCode))
				{
					result.lastModified = conn.getHeaderField("Last-Modified");
					result.descriptors = _xmlParser.parseFolios(conn.getInputStream());
				}
				else if (result.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					// The server refuses a ticket it did not issue with 401.
					result.ticketIsExpired = result.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
					log(null, errorEvent, ClientEventErrorType.FAILURE_RESPONSE, ClientEventUnderlyingReason.REQUEST_FAILED,
							conn, result.responseCode);
				}
			}
		}
		catch (DistributionParserException e)
		{
			log(null, errorEvent, ClientEventErrorType.XML_PARSE, ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, conn,
					result.responseCode);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while retrieving the folio list.");
			result = null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * GETs a folio document (manifest or metadata). Throws with NETWORK_UNAVAILABLE,
	 * INTERNAL_SERVER_ERROR or PARSE_ERROR.
	 */
	private FolioDescriptor retrieveFolio(Folio folio, String path) throws MetadataRetrievalFailedException
	{
		HttpURLConnection conn = null;
		try
		{
			conn = _httpUtils.createConnection(folioUrl(folio, path), ticketParams());
			// A null connection is reported as the network being unavailable.
			if (conn == null)
			{
				throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
			}
			conn.connect();
			int status = conn.getResponseCode();
			if (!HttpUtils.isHttpSuccessful(status))
			{
				log(folio.getId(), ClientEvent.VIEWER_MANIFEST_ERROR, ClientEventErrorType.FAILURE_RESPONSE,
						ClientEventUnderlyingReason.REQUEST_FAILED, conn, status);
				throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
			}
			return _xmlParser.parseFolio(conn.getInputStream());
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while retrieving %s of %s.", path, folio);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		}
		catch (DistributionParserException e)
		{
			log(folio.getId(), ClientEvent.VIEWER_MANIFEST_ERROR, ClientEventErrorType.XML_PARSE,
					ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, conn, 200);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	private void log(String issueId, ClientEvent event, ClientEventErrorType errorType, ClientEventUnderlyingReason reason,
			HttpURLConnection conn, int status)
	{
		ClientEventPayload payload = new ClientEventPayload();
		// A status of 0 means there was no HTTP answer to report.
		payload.httpStatusCode = Integer.toString(status);
		// The URL is left null when no connection was made.
		payload.requestUrl = conn == null ? null : conn.getURL().toString();
		_loggingService.createLogBuilder().setIssueId(issueId).setClientEvent(event).setClientEventErrorType(errorType)
				.setClientEventUnderlyingReason(reason).setPayload(payload).send();
	}
}
