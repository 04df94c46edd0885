/*
 * Dagger binding that creates WebViewUtils through its no-argument constructor. The true flag
 * marks it as a singleton, which matches the class's @Singleton annotation.
 */
package com.adobe.symp15.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
    public WebViewUtils$$InjectAdapter() {
        super("com.adobe.symp15.web.WebViewUtils", "members/com.adobe.symp15.web.WebViewUtils", true, WebViewUtils.class);
    }

    @Override
    public WebViewUtils get() {
        return new WebViewUtils();
    }
}
