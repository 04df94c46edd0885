package com.adobe.symp15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The library's learn-more link opens the in-app browser; its action bar goes back and forward,
 * shows loading as stop and a loaded page as refresh, and hands the page to the device's browser.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserActivityTest {

  @Rule
  public final TestHost _host = new TestHost();

  @Test
  public void theBrowserLoadsTheLinkAndItsButtonsAct() throws Exception {
    LibraryActivity library = TestHost.startLibrary();
    TextView learnMore = (TextView) library.findViewById(R.id.learnMoreText);
    Spanned link = (Spanned) learnMore.getText();
    // Clicks the first clickable span, as a tap on the link would.
    link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(learnMore);
    // The library only asks for the browser; the test builds it from the same intent.
    Intent intent = shadowOf(library).getNextStartedActivity();
    assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
    String url = intent.getStringExtra("url");
    // The shadow WebView fetches nothing, so no server needs to answer this URL.
    assertEquals("http://localhost:8089/account/learnmore", url);

    InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
    WebView webView = (WebView) browser.findViewById(R.id.inappbrowser_webview);
    ShadowWebView engine = shadowOf(webView);
    View actionBar = browser.getActionBar().getCustomView();
    View back = actionBar.findViewById(R.id.navigate_back);
    View forward = actionBar.findViewById(R.id.navigate_forward);
    View stopRefresh = actionBar.findViewById(R.id.cancel_refresh);
    View progress = browser.findViewById(R.id.inappbrowser_progressbar);
    assertEquals(url, engine.getLastLoadedUrl());
    // The test builds the shadow's history. With one entry there is nothing to go back to.
    engine.pushEntryToHistory(url);
    assertFalse(back.isEnabled());

    // The page engine's part (loading, progress, history) is the shadow's. A link in the page
    // stays in the browser. While it loads the bar shows and the button
    // stops; once loaded the bar goes and the button refreshes, and there is a page to go back to.
    engine.performSuccessfulPageLoadClientCallbacks();
    String next = "http://localhost:8089/account/next";
    // The link is handed to the client as the page would hand it, and it loads in this WebView.
    engine.getWebViewClient().shouldOverrideUrlLoading(webView, next);
    engine.pushEntryToHistory(next);
    // 40 percent is partway: the progress bar shows and the button stops loading.
    engine.getWebChromeClient().onProgressChanged(webView, 40);
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(browser.getString(R.string.stop_loading), stopRefresh.getContentDescription());
    // Runs the posted work. After it the link is loaded and the page counts as finished.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(next, engine.getLastLoadedUrl());
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals(browser.getString(R.string.refresh_page), stopRefresh.getContentDescription());
    assertTrue(back.isEnabled());

    back.performClick();
    // Exactly one goBack reaches the engine.
    assertEquals(1, engine.getGoBackInvocations());
    assertEquals(url, webView.getUrl());
    assertFalse(back.isEnabled());
    assertTrue(forward.isEnabled());
    forward.performClick();
    assertEquals(next, webView.getUrl());
    assertTrue(back.isEnabled());
    assertFalse(forward.isEnabled());

    // The device's browser takes the page shown.
    IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
    browsable.addDataScheme("http");
    ComponentName deviceBrowser = new ComponentName("com.example.browser", "com.example.browser.Browser");
    shadowOf(browser.getPackageManager()).addActivityIfNotPresent(deviceBrowser);
    shadowOf(browser.getPackageManager()).addIntentFilterForActivity(deviceBrowser, browsable);
    actionBar.findViewById(R.id.open_external).performClick();
    Intent external = shadowOf(browser).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    // The page shown after going forward, not the first URL.
    assertEquals(Uri.parse(webView.getUrl()), external.getData());
  }
}
