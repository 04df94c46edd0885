package com.adobe.symp15.logging;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.UriUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends client events to the logging endpoint on a background thread; a failed send is only
 * written to the local log.
 */
@Singleton
public class LoggingService
{
	@Inject
	public LoggingService()
	{
	}
	
	public static enum ClientEvent
	{
		VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
		VIEWER_CATALOG_ERROR("ViewerCatalogError"),
		VIEWER_MANIFEST_ERROR("ViewerManifestError"),
		VIEWER_ARTICLE_ERROR("ViewerArticleError"),
		VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
		VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
		VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
		VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
		ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");

		private String _event;

		ClientEvent(String event)
		{
			_event = event;
		}

		@Override
		public String toString()
		{
			return _event;
		}
	}

	public static enum ClientEventErrorType
	{
		XML_PARSE("xmlParse"),
		JSON_PARSE("jsonParse"),
		/**
		 * Sends the same string as JSON_PARSE, so the server cannot tell these two types apart.
		 */
		INCOMPLETE_DOWNLOAD("jsonParse"),
		ENTITLEMENT("entitlement"),
		FAILURE_RESPONSE("failureResponse"),
		MISSING_DATA("missingData"),
		EXTRACTION("extraction"),
		VALIDATE("validate"),
		UNAVAILABLE("unavailable"),
		UNCATELOGED("uncateloged"),
		REGISTER_DEVICE("registerDevice");

		private String _type;

		ClientEventErrorType(String type)
		{
			_type = type;
		}

		@Override
		public String toString()
		{
			return _type;
		}
	}

	/**
	 * toString gives the value sent under the field key "underlayingReason".
	 */
	public static enum ClientEventUnderlyingReason {
		CANNOT_PARSE_RESPONSE("CannotParseResponse"),
		REQUEST_FAILED("RequestFailed"),
		MD5_MISMATCH("MD5Mismatch"),
		ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
		CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
		ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
		FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
		ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
		CANNOT_ADD_RECEIPT("CannotAddReceipt"),
		PURCHASE_FAILED("PurchaseFailed"),
		CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
		MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
		WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
		USER_NOT_SIGNED_IN("UserNotSignedIn"),
		PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
		CANNOT_CONTACT_STORE("CannotContactStore"),
		CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
		CANNOT_FIND_RECEIPT("CannotFindReceipt"),
		BILLING_SERVICE_FAILURE("BillingServiceFailure"),
		INVALID_BROKER("InvalidBroker"),
		ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
		PUBLICATION_CONFIGURATION("PublicationConfiguration"),
		UNKNOWN("unknown"),
		INVALID_PURCHASE("InvalidPurchase");
		
		private String _reason;
		
		private ClientEventUnderlyingReason(String reason)
		{
			_reason = reason;
		}
		
		@Override
		public String toString()
		{
			return _reason;
		}
	}
	
	/**
	 * This class is used as a transfer object.
	 * 
	 * The main purpose of this object is to make an arbitrarily extendible key-value based structure available to the logging service.
	 *
	 */
	public static class ClientEventPayload 
	{
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		public ClientEventPayload()
		{
		}
		
		/**
		 * Everytime a new property is added to this class you must add it to the map.
		 */
		public Map<String, String> getPropertiesMap()
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("httpStatusCode", httpStatusCode);
			properties.put("httpStatusString", httpStatusString);
			properties.put("message", message);
			properties.put("requestUrl", requestUrl);
			properties.put("entitlementTicket", entitlementTicket);
			
			return properties;
		}
	}

	/**
	 * This is the point from where a logging call starts.
	 * Logging can either be send directly by calling any of the logClientEvent methods below or a log builder object can be created by the caller of this
	 * client by calling this method.
	 * Either the log send() or the send(String) method of the log builder object will call the right logClientEvent methods.
	 * @return LoggingServiceParameterBuilder
	 */
	public LoggingServiceParameterBuilder createLogBuilder() {
		return new LoggingServiceParameterBuilder(this);
	}

	public void logClientEvent(String issueId, ClientEvent clientEvent, String externalErrorCode, ClientEventErrorType clientEventErrorType, String description)
	{
		// Null arguments are allowed: each becomes a missing field or parameter, not an error.
		String clientEventString = clientEvent == null ? null : clientEvent.toString();
		
		// Form errorType field string.
		Map<String, String> fieldMap = new HashMap<String, String>();
		fieldMap.put("externalErrorCode", externalErrorCode);
		fieldMap.put("errorType", clientEventErrorType == null ? null : clientEventErrorType.toString());
		// Goes out as the "description" query parameter, while the description argument goes out
		// as "data".
		String errorTypeString = getKeyValuePairsString(fieldMap);
		
		// Actual method call.
		sendClientEventInBackground(issueId, clientEventString, errorTypeString, description);
	}

	public void logClientEvent(String issueId, ClientEvent clientEvent, String externalErrorCode, ClientEventErrorType clientEventErrorType,
			String integratorId, String articleId, String responseSizeExpected, String responseSizeActual,
			ClientEventUnderlyingReason underlyingReason, ClientEventPayload payload)
	{
		// Create the actual description string.
		Map<String, String> fieldMap = new HashMap<String, String>();
		fieldMap.put("articleId", articleId);
		fieldMap.put("integratorId", integratorId);
		fieldMap.put("responseSizeActual", responseSizeActual);
		fieldMap.put("responseSizeExpected", responseSizeExpected);
		// The key is spelled "underlayingReason"; keep it as it is so the server still receives
		// the same field.
		fieldMap.put("underlayingReason", underlyingReason == null ? null : underlyingReason.toString());
		// HashMap order is not fixed, so the order of the pairs may differ from call to call.
		String description = getKeyValuePairsString(fieldMap);
		
		// Append payload to the description if present.
		if(payload != null) {
			String payloadDescription = getKeyValuePairsString(payload.getPropertiesMap());
			// If every field is null, description is "" and this gives a leading space, which
			// still counts as non-empty data.
			description += " " + payloadDescription;
		}
		
		
		logClientEvent(issueId, clientEvent, externalErrorCode, clientEventErrorType, description);
	}
	
	public void sendClientEventInBackground(final String issueId, final String clientEvent, final String errorType, final String description)
	{
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				sendClientEvent(issueId, clientEvent, errorType, description);
			}
		};
		_backgroundExecutor.execute(task);
	}
	
	/**
	 * Blocks on network I/O; call it off the UI thread, as sendClientEventInBackground does.
	 */
	public void sendClientEvent(String issueId, String clientEvent, String errorType, String description)
	{
		// Post the result to the logging service.
		String loggingServiceUrl = getServiceUrl();
		// With no endpoint configured the event is dropped silently.
		if(!Strings.isNullOrEmpty(loggingServiceUrl))
		{
			HttpURLConnection connection = null;
			List<NameValuePair> pairs = getDefaultQueryParams();
			
			// Add issueId if not null or empty.
			if (!Strings.isNullOrEmpty(issueId))
				pairs.add(new BasicNameValuePair("issueId", issueId));

			// Add clientEvent if not null or empty.
			if (!Strings.isNullOrEmpty(clientEvent))
				pairs.add(new BasicNameValuePair("code", clientEvent));

			// Add errorType if not null or empty.
			if (!Strings.isNullOrEmpty(errorType))
				pairs.add(new BasicNameValuePair("description", errorType));
			
			// Add description if not null or empty.
			if (!Strings.isNullOrEmpty(description))
				pairs.add(new BasicNameValuePair("data", description));
			
			try
			{
				String requestUrl = UriUtils.combinePathParts(loggingServiceUrl, "/logClientEvent");
				connection = _httpUtils.createConnection(requestUrl, pairs);

				if (connection != null)
				{
					// Read timeout 5000 ms; no connect timeout is set here.
					connection.setReadTimeout(5000);
					connection.connect();
					
					// getResponseCode is called again in the error log and returns the stored
					// code.
					if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
					{
						DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
					}
					else
					{
						DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s",
								connection.getResponseCode(), connection.getURL().toString());
					}		
				}
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
			}
			finally
			{
				// Disconnect runs on every path, including IOException.
				if (connection != null)
				{
					connection.disconnect();
				}
			}

		}
	}
	
	///////////////////////////////////////////////
	// Basis
	///////////////////////////////////////////////

	protected String getClientVersion()
	{
		return _deviceUtils.getClientVersion();
	}

	protected List<NameValuePair> getDefaultQueryParams()
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		pairs.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		pairs.add(new BasicNameValuePair("clientVersion", this.getClientVersion()));
		pairs.add(new BasicNameValuePair("clientOs", android.os.Build.VERSION.RELEASE));
		pairs.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		return pairs;
	}
	
	/**
	 * Checks if logging service endpoint is set.
	 * If yes, then reading that endpoint, if no, then checking fulfilment origin, because logging service is
	 * under it
	 * @return Logging service endpoint
	 */
	protected String getServiceUrl()
	{
		// A LoggingService endpoint gets "loggingservice" added if it is missing. The fallback
		// FulfillmentOrigin is used as it is, and "/logClientEvent" is then appended directly to
		// it.
		String serviceUrlResult = _settingsService.getString("Endpoints/LoggingService");
		
		if (Strings.isNullOrEmpty(serviceUrlResult))
		{
			serviceUrlResult = _settingsService.getString("Endpoints/FulfillmentOrigin");
		}
		else if (!serviceUrlResult.endsWith("loggingservice"))
		{
			serviceUrlResult = UriUtils.combinePathParts(serviceUrlResult, "loggingservice");
		}
		
		return serviceUrlResult;
	}
	
	/**
	 * Returns a list of key-value pairs. This method simply concatenates key and value with an equal-sign in between them.
	 * @return Key-value pairs separated by a space.
	 */
	protected String getKeyValuePairsString(Map<String, String> pairs)
	{
		// Example: {a=1, b=null, c=2} gives "a=1 c=2" (order follows the map). Null values are
		// skipped, and an empty result stays "".
		String s = "";
		
		Set<Entry<String, String>> set = pairs.entrySet();
		Iterator<Entry<String, String>> iterator = set.iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, String> pair = iterator.next();
			
			if (pair.getValue() != null)
			{
				// Add to current message content.
				s += String.format("%s=%s", pair.getKey(), pair.getValue());
				s += " "; // Add a divider.
			}
		}
		
		// Remove the very last divider.
		if (!Strings.isNullOrEmpty(s))
		{
			// Removes the trailing space added after the last pair.
			s = s.substring(0, s.length() - 1);
		}
		
		return s;
	}
	
	///////////////////////////////////////////////
	// Injected fields
	///////////////////////////////////////////////

	@Inject
	SettingsService _settingsService;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;
}
