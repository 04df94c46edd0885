/*
 * WebView that shows the bundled banner page with a JavaScript bridge, and ignores long presses
 * and drag or scroll gestures. The constructor injects dependencies from the application graph and
 * applies viewer settings, and onFinishInflate binds the bridge before loading the page.
 */
package com.adobe.symp15.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.jsapi.LibraryApiMediator;
import com.adobe.symp15.web.DpsWebChromeClient;
import com.adobe.symp15.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView
    extends WebView
{
  @Inject
  WebViewUtils _webViewUtils;

  public EntitlementBannerView(Context context, AttributeSet attrs)
  {

    super(context, attrs);
    // The application context must be a MainApplication. Injection has to come before the next
    // line, because _webViewUtils is null until then.
    MainApplication application = (MainApplication) context.getApplicationContext();
    application.getApplicationGraph().inject(this);
    _webViewUtils.applyViewerConfig(this);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onFinishInflate()
  {

    /* Bind the bridge object. */
    this.addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

    // The bridge is added before this load, so scripts on the first page can already reach it.
    this.loadUrl("file:///android_asset/banner/index.html");

    this.setHorizontalScrollBarEnabled(false);
    this.setVerticalScrollBarEnabled(false);
    this.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {

        // swallow long click events on the web view
        return true;
      }
    });
    // Set after the listener, because setting a long-click listener makes the view long-clickable
    // again.
    this.setLongClickable(false);

    this.setWebChromeClient(new DpsWebChromeClient());
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {

    // swallow move and scroll events
    if (ev.getAction() != MotionEvent.ACTION_MOVE && ev.getAction() != MotionEvent.ACTION_SCROLL) {
      // Other actions, such as down and up, still reach the WebView, so taps keep working.
      super.onTouchEvent(ev);
    }
    // Every event, including the swallowed ones, is reported as handled.
    return true;
  }
}
