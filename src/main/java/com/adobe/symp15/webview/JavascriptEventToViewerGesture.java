/*
 * Decides from JavaScript touch events whether a gesture belongs to the DpsAbstractWebView or to
 * the central FolioViewGestureDetector. On touchmove, a move the page consumed or a scrollable
 * drag hands the gesture to the web view; if the target is still unknown, a posted task sends the
 * stored down event and a synthetic move to the central detector and sends a cancel to the web
 * view. On touchend, touchcancel or touchleave, a posted task either sends the stored up event to
 * the central detector as a cancel or replays the stored down and up events to it. The shared
 * state (gesture target, stored events, latest coordinates) lives on the web view. Work that
 * touches the detector and web view is posted to the main looper.
 */
package com.adobe.symp15.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
    private final DpsAbstractWebView _webView;
    @Inject FolioViewGestureDetector _centralGestureDetector;

    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
        // Injection runs first so the detector field is set before the handler is used.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override
    public void onJSEvent(String eventType, final int x, final int y, final int rawX, final int rawY, final boolean consumed) {
        if ("touchstart".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // Only on API level 15 does touchstart mark the down as returned on the web view.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // Either the page reported that it consumed the move, or canScroll finds the web view
            // can move in the drag's main direction.
            if (consumed || canScroll(x, y, rawX, rawY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // The target is read again after the possible assignment above, so a move just claimed
            // for the web view skips the hand-off.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent event = _webView.retrieveLatestDownEventForConsumption();
                        // The check runs when the task executes, not when it was posted; if the
                        // central detector no longer handles the pointer, nothing is sent.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);
                            if (event != null) {
                                // Moving the event to its raw coordinates gives the central
                                // detector screen coordinates instead of ones relative to the web
                                // view.
                                event.setLocation(event.getRawX(), event.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                                _centralGestureDetector.onTouchEvent(event);
                                event.recycle();
                            }
                            // Synthetic move at the web view's latest coordinates, with down time,
                            // event time and meta state all 0.
                            MotionEvent evtMove = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", evtMove.hashCode(), evtMove.getAction(), evtMove.getX(), evtMove.getY(), evtMove.getRawX(), evtMove.getRawY());
                            _centralGestureDetector.onTouchEvent(evtMove);
                            // A cancel copy of the move goes to the web view, so it drops its own
                            // handling of the gesture the central detector now owns.
                            MotionEvent evtCancel = MotionEvent.obtain(evtMove);
                            evtCancel.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(evtCancel);
                            evtCancel.recycle();
                            evtMove.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(run); // added to message queue
            }

        } else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            // Posting defers the decision until earlier posted tasks, such as the touchmove
            // hand-off, have run, because the main looper runs posts in order.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // When the page or the web view owns the gesture, the central detector gets
                    // the stored up event as a cancel, so it abandons any partial gesture instead
                    // of finishing it.
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        MotionEvent event = _webView.retrieveLatestUpEventForConsumption();
                        if (event != null) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                            _centralGestureDetector.onTouchEvent(event);
                        }
                    } else {
                        // Otherwise the stored down and up events are replayed to the central
                        // detector in a later message, after anything queued meanwhile.
                        Runnable sendEventsRunnable = new Runnable() {
                            @Override
                            public void run() {
                                MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                                if (downEvent != null) {
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }
                                MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                                if (upEvent != null) {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        };
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(sendEventsRunnable);
                    }
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(run);
        }
    }

    @Override
    public boolean canScroll(int startX, int startY, int delX, int delY) {
        // Integer division picks the main direction: delY 5 and delX 10 give 0 (horizontal), 10
        // and 10 give 1 (vertical), -10 and 5 give 2 (vertical), and delX 0 keeps MAX_VALUE
        // (vertical).
        int ratio = Integer.MAX_VALUE;
        if (delX != 0) {
            ratio = Math.abs(delY / delX);
        }

        if (ratio >= 1) {
            // In a vertical drag, scrolling needs the web view's Y offset flag and positive startY
            // and delY.
            return _webView.isOffsetY() && startY > 0 && delY > 0;
        }
        // In a horizontal drag, the same test uses the X offset flag, startX and delX.
        return _webView.isOffsetX() && startX > 0 && delX > 0;
    }

}
