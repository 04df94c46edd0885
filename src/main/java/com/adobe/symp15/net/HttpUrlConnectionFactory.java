/*
 * Singleton that turns a URL string into a not-yet-connected HttpURLConnection.
 */
package com.adobe.symp15.net;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * openConnection only creates the connection object, and no traffic happens until the caller
     * connects or reads. A malformed string or an IOException is logged and null is returned, so
     * callers must check for null. A non-HTTP scheme such as file: yields a ClassCastException
     * from the cast.
     */
    public HttpURLConnection createConnection(String urlPathString) {
        HttpURLConnection urlConnection = null;
        try {
            URL  url = new URL(urlPathString);

            urlConnection = (HttpURLConnection) url.openConnection();

        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }

        return urlConnection;
    }
}
