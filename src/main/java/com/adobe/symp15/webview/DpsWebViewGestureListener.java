/*
 * Decides which gestures a DPS web view claims from the surrounding gesture handling. On a press,
 * a web overlay starts its tracker, and the press is claimed when the view is hidden or accepts
 * interaction. A confirmed tap on a hidden view asks it to load its content and may record an
 * analytics click. Scroll deltas pass through unchanged.
 */
package com.adobe.symp15.webview;

import android.view.MotionEvent;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.analytics.UrlDestination;
import com.adobe.symp15.content.overlays.web.WebOverlayView;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.WebviewOverlay;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.utils.UriUtils;

import javax.inject.Inject;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    @Inject TrackerService _trackerService;
    
    /**
     * Fixed at construction; its visibility and state decide every gesture.
     */
    private final DpsAbstractWebView _dpsWebView;

    /**
     * Package visibility only.
     */
    DpsWebViewGestureListener(final DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
        // Injection runs inside the constructor, so the application graph must be ready before a
        // listener is built.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Only a WebOverlayView has a tracker, and trackStart(false) runs on every press before
        // the claim decision.
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView)_dpsWebView).getTracker().trackStart(false);
        }
        
        // A hidden webview always takes the gesture; a visible one only when user interaction is enabled.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }
    
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {

        // A visible view does not consume the tap, so the web content receives it.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            
            // The click is tracked only when loadContent returns true and the view is a
            // WebOverlayView, but a hidden view consumes the tap either way.
            if (_dpsWebView.loadContent() && (_dpsWebView instanceof WebOverlayView)) {
                final WebviewOverlay overlay = ((WebOverlayView)_dpsWebView).getFolioOverlay();
                // Only http URIs, as judged by UriUtils, are recorded, as opened in the web viewer
                // with the overlay's id and the WEBVIEW type.
                if (UriUtils.isHttpUri(overlay.uri)) {
                    _trackerService.trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, overlay.id, OverlayType.WEBVIEW);
                }
            }

            // Consume event
            return true;
        }
        else {
            // Otherwise do not consume event and allow event to be passed to webview if visible
            return false;
        }
    }
    
    @Override
    public OnGestureListener.Vector2D allowScroll(final OnGestureListener.Vector2D deltaOverrideIgnore) {
        final OnGestureListener.Vector2D delta = deltaOverrideIgnore;
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
        // The proposed delta is returned unchanged, so this listener never limits scrolling and
        // only logs it.
        return delta;
    }
}
