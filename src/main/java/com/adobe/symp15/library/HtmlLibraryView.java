/*
 * WebView that hosts the bundled library page with a JavaScript bridge, zoom support and
 * JavaScript alerts. Its WebViewClient logs load errors and routes each navigation: file URLs load
 * in place, while other schemes are offered to the injected external handler. The constructor
 * injects and configures settings, and onFinishInflate wires the bridge, the clients and the first
 * load.
 */
package com.adobe.symp15.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.jsapi.LibraryApiMediator;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.UriUtils;
import com.adobe.symp15.web.DpsWebChromeClient;
import com.adobe.symp15.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView
    extends WebView
{
  @Inject
  WebViewUtils _webViewUtils;

  @Inject
  ExternalIntentHandler _externalIntentHandler;

  @SuppressLint("NewApi")
  public HtmlLibraryView(Context context, AttributeSet attrs)
  {

    super(context, attrs);
    // Injection must come before applyViewerConfig, because both fields are null until then.
    MainApplication application = (MainApplication) context.getApplicationContext();
    application.getApplicationGraph().inject(this);
    _webViewUtils.applyViewerConfig(this);

    // The setter exists from API 16, so it is guarded here. It lets scripts in the file-scheme
    // page read content from any origin.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      getSettings().setAllowUniversalAccessFromFileURLs(true);
    }
    // Together these lay the page out at a wide viewport and zoom out to fit. Pinch zoom still
    // works, but the on-screen zoom buttons are hidden.
    getSettings().setLoadWithOverviewMode(true);
    getSettings().setUseWideViewPort(true);
    getSettings().setSupportZoom(true);
    getSettings().setBuiltInZoomControls(true);
    getSettings().setDisplayZoomControls(false);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onFinishInflate()
  {

    // Bind the bridge object
    this.addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

    // Loaded after the bridge is bound, so the page's scripts can see _adobedps_native_bridge.
    this.loadUrl("file:///android_asset/library/index.html");

    this.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {

        // swallow long click events on the web view
        return true;
      }
    });
    // Must follow the listener, which would otherwise make the view long-clickable again.
    this.setLongClickable(false);

    this.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl)
      {

        // The error is only logged; nothing retries the load or replaces the page.
        DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {

        // Staying false lets the WebView load the URL itself.
        boolean doHandle = false;

        // Only non-file URIs are passed to external handlers
        Uri uri = Uri.parse(url);
        // File URLs stay inside the WebView. Any other scheme goes to the external handler,
        // which decides whether the load is overridden; http(s) loads are always overridden.
        if (!UriUtils.isFileUri(uri)) {
          // The handler is called first, even for http(s). For http(s) the result is true either
          // way, so the WebView never loads web pages. A non-file, non-http scheme that the
          // handler declines yields false, so the WebView tries it.
          doHandle = _externalIntentHandler.handleUri(uri) || UriUtils.isHttpUri(uri);
        }

        if (doHandle) {
          DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        } else {
          DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }

        // True tells the WebView to skip the load.
        return doHandle;
      }
    });

    DpsWebChromeClient chromeClient = new DpsWebChromeClient();
    // Alerts are enabled here only; the banner view keeps the client's default.
    chromeClient.setJsAlertsEnabled(true);
    this.setWebChromeClient(chromeClient);
  }
}
