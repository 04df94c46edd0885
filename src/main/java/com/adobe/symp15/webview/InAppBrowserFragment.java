/*
 * Shows a web page in a WebView with a custom action bar holding back, forward, stop/refresh and
 * open-in-external-app buttons. onCreateView builds the views once and caches the root in
 * _containerView; later calls detach that root from its old parent and return it, rebuilding only
 * the action bar. The chrome client's progress callbacks drive updateProgress and
 * updateNavigationButtons, keeping the progress bar, button icons and enabled states in step with
 * the page. The lifecycle overrides pause, resume and blank the WebView.
 */
package com.adobe.symp15.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.web.WebViewUtils;
import com.adobe.widget.ProgressBar;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment {
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject WebViewUtils _webViewUtils;
    @Inject WebViewClientFactory _webViewClientFactory;

    public InAppBrowserFragment() {
        // Injecting in the constructor makes the three injected fields ready before onCreateView
        // runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Stays null until the first onCreateView; a non-null value means the views are built and the
     * web view keeps its page and history.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String _url = null;

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Progress 100 means the load has finished, so the button reloads; otherwise it stops
            // the load, matching the icon that updateProgress shows.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            // Going back or forward changes the history position, so the enabled states are
            // recomputed at once.
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the URL currently shown, not the initial _url, so pages reached inside the
            // browser open externally too.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Called repeatedly during each load, so it refreshes both the progress display and
            // the navigation buttons.
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

    @Override
    public void onDestroy() {
        // Replaces the current page with an empty one before the fragment is destroyed.
        _webView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	// A View can have only one parent, so the cached root must be removed from its old
    	// container before it is returned again; otherwise attaching it would throw.
    	if (_containerView != null) {
            if (_containerView.getParent() instanceof ViewGroup)
                ((ViewGroup)_containerView.getParent()).removeView(_containerView);
            // The action bar belongs to the activity, so its custom view and button fields are
            // rebuilt even when the page views are reused.
            updateActionBar(inflater);
            return _containerView;
        }

        // Inflated with no parent; the framework attaches the view returned from this method.
        _containerView = (ViewGroup) inflater.inflate(R.layout.inappbrowser, null);
        _webView = (WebView) _containerView.findViewById(R.id.inappbrowser_webview);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.inappbrowser_progressbar);
        // Must follow the lookups above: updateActionBar reads the web view's progress and history
        // and updates _progressBar.
        updateActionBar(inflater);

        _webViewUtils.applyViewerConfig(_webView);

        // Overview mode with a wide viewport lays the page out at a wide width and zooms out to
        // fit; pinch zoom is allowed but on-screen zoom controls are hidden.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);

        // Requires the launching intent to carry extras with a "url" string.
        _url = getActivity().getIntent().getExtras().getString("url");
        _webView.loadUrl(_url);

        return _containerView;
    }

    /**
     * Clears the home and title display and installs a freshly inflated custom view, then rebinds
     * every button field to that new view.
     */
    private void updateActionBar(LayoutInflater inflater) {
        ActionBar actionBar = getActivity().getActionBar();
        // setDisplayOptions with 0 as the value clears only the flag named by the mask.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        View inAppBrowserActionBarView = inflater.inflate(R.layout.actionbar_in_app_browser, null);
        actionBar.setCustomView(inAppBrowserActionBarView);

        _backButton = (ImageButton) inAppBrowserActionBarView.findViewById(R.id.navigate_back);
        _backButton.setOnClickListener(_goBackClickListener);
        _forwardButton = (ImageButton) inAppBrowserActionBarView.findViewById(R.id.navigate_forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        updateNavigationButtons();
        _cancelRefreshButton = (ImageButton) inAppBrowserActionBarView.findViewById(R.id.cancel_refresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        // Runs only after _cancelRefreshButton is assigned, because updateProgress sets its icon;
        // updateNavigationButtons above needs only the back and forward buttons.
        updateProgress(_webView.getProgress());
        _externalButton = (ImageButton) inAppBrowserActionBarView.findViewById(R.id.open_external);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private void updateNavigationButtons() {
        // Enabled states mirror the web view's history, so a fresh page with no history disables
        // both buttons.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress) {
        // Progress callbacks can arrive while the fragment is not attached, and getResources below
        // needs an attached fragment.
        if (!isAdded())
            return;
        // The swap to the stop icon happens only while the bar is hidden, so it runs once per
        // load: progress 10 shows the bar and stop icon, 50 only moves the bar, and 100 hides it
        // and shows the refresh icon.
        if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
            _progressBar.setVisibility(View.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.stop_loading);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.stop_loading));
        }
        _progressBar.setProgress(progress);
        if (progress == 100) {
            _progressBar.setVisibility(View.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.refresh);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.refresh_page));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view is null until onCreateView has run.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
