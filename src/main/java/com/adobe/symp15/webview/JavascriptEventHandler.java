package com.adobe.symp15.webview;

/**
 * Receives touch events reported by page JavaScript and answers whether a drag can scroll.
 */
public interface JavascriptEventHandler {
    boolean canScroll(int startX, int startY, int delX, int delY);

    void onJSEvent(String eventType, int x, int y, int delX, int delY, boolean consumed);
}
