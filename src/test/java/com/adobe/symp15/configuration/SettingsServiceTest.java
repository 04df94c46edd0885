package com.adobe.symp15.configuration;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.stubserver.StubServer;
import com.adobe.symp15.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import dagger.ObjectGraph;

/**
 * The settings of application_settings.xml against the stub server: the endpoints come from the
 * configuration service, and the account links lead to its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    private StubServer _server;
    private String _base;
    private ObjectGraph _graph;
    private SettingsService _settings;

    @Before
    public void startServer() throws Exception {
        _server = new StubServer(new File("stubs/server-data"));
        // start(0) takes any free port and returns it. The base URL ends in "/" so that paths can
        // be appended to it.
        _base = "http://localhost:" + _server.start(0) + "/";
        _graph = MainApplication.getApplication().getApplicationGraph();
        _settings = _graph.get(SettingsService.class);
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the port and the server's thread before the next test
        // starts its own server.
        _server.stop();
    }

    @Test
    public void theAppAsksTheConfigurationServiceAndCallsTheEndpointsItNames() throws Exception {
        // Only the configuration service that application_settings.xml names moves to this
        // server: the local endpoints stay on port 8089, where nothing listens. The answer names
        // this server.
        String origin = "Endpoints/ConfigurationServiceOrigin";
        TestHost.settings().put(origin, _settings.getString(origin).replace("http://localhost:8089/", _base));
        // The app asks once the device is online (an activity starts watching the network).
        _graph.get(NetworkUtils.class).updateNetworkInfo();

        // The fulfillment origin must now come from the configuration service's answer, which
        // names this server, not from the local default on 8089.
        assertEquals(_base + "fulfillment/", _settings.getString("Endpoints/FulfillmentOrigin"));
        assertEquals(200, _graph.get(DistributionService.class).getFolios(null, null).responseCode);
    }

    @Test
    public void theLearnMoreAndSignInLinksLeadToPagesOfTheServer() throws Exception {
        Spanned learnMore = Html.fromHtml(MainApplication.getAppContext().getString(R.string.learn_more_html));
        String[] links = {
                learnMore.getSpans(0, learnMore.length(), URLSpan.class)[0].getURL(),
                _settings.getString("SignInUi/ForgotPasswordUrl"),
                _settings.getString("SignInUi/CreateAccountUrl") };
        for (String link : links) {
            // Each link is rewritten the same way as the configuration origin, so it reaches the
            // stub server on its free port.
            HttpURLConnection page = (HttpURLConnection) new URL(link.replace("http://localhost:8089/", _base)).openConnection();
            assertEquals(link, 200, page.getResponseCode());
            // The content type is compared as an exact string, charset included.
            assertEquals("text/html; charset=utf-8", page.getContentType());
            page.disconnect();
        }
    }
}
