/*
 * Three gesture target values; no behavior is attached to them here.
 */
package com.adobe.symp15.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
