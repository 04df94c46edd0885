package com.adobe.symp15;

import android.os.Bundle;
import android.webkit.WebView;

import com.adobe.symp15.utils.DpsActivity;
import com.adobe.symp15.web.WebViewUtils;
import com.adobe.symp15.webview.WebViewClientFactory;

import javax.inject.Inject;

/**
 * A plain page host: shows the page of the "url" extra in a full-screen WebView, links staying
 * inside it; back steps through its history before leaving.
 */
public class WebViewActivity extends DpsActivity {

    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    WebViewClientFactory _webViewClientFactory;

    private WebView _webView;

    public WebViewActivity() {
        // Injected in the constructor, so the fields are set before onCreate uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        _webViewUtils.applyViewerConfig(_webView);
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        setContentView(_webView);

        // The page comes only from the "url" extra; getStringExtra returns null when the extra is
        // absent.
        _webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super, while the activity still exists. The view must not be used after
        // this.
        _webView.destroy();
        super.onDestroy();
    }
}
