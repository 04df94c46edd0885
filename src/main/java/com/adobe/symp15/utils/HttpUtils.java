package com.adobe.symp15.utils;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HttpUtils provides helpers for building HTTP connections and checking status codes.
 */
@Singleton
public class HttpUtils
{
	/**
	 * Every connection is created through this factory; a null connection from it is passed on to
	 * callers.
	 */
	@Inject
	HttpUrlConnectionFactory _httpFactory;

	@Inject
	public HttpUtils()
	{
	}

	/**
	 * Verifies whether a http status code is successful
	 *
	 * 200 -- ok
	 * 201 -- created
	 * 202 -- accepted
	 * 203 -- non-authoritative instructions
	 * 204 -- no content
	 * 205 -- reset content
	 * 206 -- partial content
	 */
	public static boolean isHttpSuccessful(int statusCode)
	{
		// Any 2xx status counts, not only the ones listed above.
		return statusCode >= 200 && statusCode < 300;
	}

	/**
	 * Verifies whether or not this response is an error message
	 * 4xx error codes
	 * 5xx server error codes
	 */
	public static boolean isHttpError(int statusCode)
	{
		// Any status from 400 through 599 counts; 3xx is neither success nor error.
		return statusCode >= 400 && statusCode < 600;
	}

	/**
	 * Verifies whether a supports request ranges. This condition is true when the status is PARTIAL_CONTENT
	 * Note that HTTP_PARTIAL is 206
	 */
	public static boolean canSupportRange(int statusCode)
	{
		return statusCode == HttpURLConnection.HTTP_PARTIAL;
	}

	/**
	 * Creates a creates a standard GET connection to the specified URL, appending the provided
	 * query string to the URL as appropriate. A Range header is always sent.
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, final long timeNetworkStart)
	{
		// Forces a Range header even at offset 0, so for example an offset of 0 sends "bytes=0-".
		return createConnection(url, queryString, null, null, null, "GET", timeNetworkStart, true);
	}

	/**
	 * Creates a GET form connection
	 */
	public HttpURLConnection createConnection(String urlStr, List<NameValuePair> formParams)
	{
		// With non-empty form parameters, a GET moves them into the query string.
		return createConnection(urlStr, null, formParams, HttpGet.METHOD_NAME);
	}

	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * @param url base url
	 * @param queryString parameters that always get appended to the URL as query string parameters
	 * @param formParams default value for form params
	 * @param headers request headers
	 * @param method the request method
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, List<NameValuePair> formParams, List<Header> headers, String method) 
	{
		return createConnection(url, queryString, formParams, headers, method, 0);
	}

	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * @param url base url
	 * @param queryString parameters that always get appended to the URL as query string parameters
	 * @param formParams default value for form params
	 * @param method the request method
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, List<NameValuePair> formParams, String method)
	{
		return createConnection(url, queryString, formParams, method, 0);
	}

	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * @param url base url
	 * @param queryString parameters that always get appended to the URL as query string parameters
	 * @param formParams default value for form params
	 * @param method the request method
	 * @param timeNetworkStart the byte offset for a Range request. May be 0 if no Range is needed.
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, List<NameValuePair> formParams, String method, final long timeNetworkStart)
	{
		return createConnection(url, queryString, formParams, null, method, timeNetworkStart);
	}

	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * If method is not a POST, append the formParams into the queryString.
	 * 
	 * @param url base url
	 * @param queryString parameters that always get appended to the URL as query string parameters
	 * @param formParams default value for form params
	 * @param headers request headers
	 * @param method the request method
	 * @param timeNetworkStart the byte offset for a Range request. May be 0 if no Range is needed.
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, List<NameValuePair> formParams, List<Header> headers, String method, final long timeNetworkStart)
	{
		HttpURLConnection result;
		// when posting (or without form params), send the form params as the body
		if (method.equals(HttpPost.METHOD_NAME) || formParams == null || formParams.isEmpty()) //NOPMD - positiveBooleanAssertion
		{
			final String postParams = encodeUrlParameters(formParams);
			result = createConnection(url, queryString, postParams, headers, method, timeNetworkStart);	
		}
		else
		{
			// we aren't posting so append the formParams into the query string and set form params to empty string for default value (null)
			List<NameValuePair> combined = new ArrayList<NameValuePair>();
			// Form parameters come before the caller's query parameters in the combined query
			// string.
			combined.addAll(formParams);
			if (queryString != null)
				combined.addAll(queryString);
			// An empty body means nothing gets written for the non-POST request.
			result = createConnection(url, combined, "", headers, method, timeNetworkStart);
		}

		return result;
	}
	
	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * @param url base url
	 * @param queryString query string parameters
	 * @param body the body text
	 * @param headers request headers
	 * @param method the request method
	 * @param timeNetworkStart the byte offset for a Range request. May be 0 if no Range is needed.
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, String body, List<Header> headers, String method, final long timeNetworkStart)
	{
		return createConnection( url, queryString, body, headers, URLEncodedUtils.CONTENT_TYPE, method, timeNetworkStart);
	}

	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * @param url base url
	 * @param queryString query string parameters
	 * @param body the body text
	 * @param headers request headers
	 * @param contentType the content type for the body
	 * @param method the request method
	 * @param timeNetworkStart the byte offset for a Range request. May be 0 if no Range is needed.
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryString, String body, List<Header> headers, String contentType, String method, final long timeNetworkStart)
	{
		return createConnection(url, queryString, body, headers, contentType, method, timeNetworkStart, false);
	}

	/**
	 * Creates a creates a standard connection to the specified URL via the specified method, appending the provided
	 * query string to the URL as appropriate.
	 * 
	 * @param url base url
	 * @param queryString query string parameters
	 * @param body the body text
	 * @param headers request headers
	 * @param contentType the content type for the body
	 * @param method the request method
	 * @param timeNetworkStart the byte offset for a Range request. May be 0 if no Range is needed.
	 * @param makeRangeRequest - whether to specify a range request even if the offset is 0.
	 */
	private HttpURLConnection createConnection(String url, List<NameValuePair> queryString, String body, List<Header> headers, String contentType, String method, final long timeNetworkStart, boolean makeRangeRequest)
	{	
		DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);
		OutputStream outputStream = null;

		// A null list encodes to an empty string, so the URL is left without "?".
		String queryStringText = encodeUrlParameters(queryString);
		if (queryStringText!= null && !queryStringText.isEmpty())
			queryStringText = "?" + queryStringText;

		// Assumes the base URL has no query string of its own; a second "?" would be appended
		// after it.
		HttpURLConnection connection = _httpFactory.createConnection(url + queryStringText);

		if (connection == null)
			return null;

		try
		{
			// Connect and read timeouts are fixed at 10 s and 60 s for every request made through
			// here.
			connection.setConnectTimeout(10 * 1000); // 10 seconds
			connection.setReadTimeout(60 * 1000); // 60 seconds
			connection.setRequestMethod(method);

			// The offset is an open-ended start byte; for example, 500 sends "bytes=500-".
			if (timeNetworkStart > 0 || makeRangeRequest)
				connection.addRequestProperty("Range", "bytes=" + timeNetworkStart + "-");

			if (headers != null) {
				for (Header header : headers) {
					// addRequestProperty appends, so caller headers add to the Range header
					// instead of replacing it.
					connection.addRequestProperty(header.getName(), header.getValue());
				}
			}

			//Write the post text.
			if (!Strings.isNullOrEmpty(body))
			{
				if (Strings.isNullOrEmpty(contentType))
				{
					contentType = URLEncodedUtils.CONTENT_TYPE;
				}

				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// The length counts bytes in the platform default charset, the same encoding used
				// for the write below.
				connection.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));

				// Opening the output stream sends the request, so all headers must be set before
				// this line.
				outputStream = connection.getOutputStream();

				final byte[] bytes = body.getBytes();
				outputStream.write(bytes);
				outputStream.flush();
			}
		}
		catch (IOException e)
		{
			// After an IOException the connection is still returned, so callers find the failure
			// when they read the response.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);

			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException ioe)
				{
					DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
				}
			}
		}

		// The output stream is left open on success.
		return connection;
	}

	/**
	 * Converts a name value list to a query string of name value pairs
	 */
	public String encodeUrlParameters(List<NameValuePair> nameValueList)
	{
		// URL-encodes as UTF-8; null gives an empty string rather than null.
		return nameValueList != null ? URLEncodedUtils.format(nameValueList, "utf-8") : "";
	}
}
