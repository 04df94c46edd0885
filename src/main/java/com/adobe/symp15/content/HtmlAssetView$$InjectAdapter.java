/*
 * Performs member injection for HtmlAssetView. attach resolves three field bindings plus the
 * members binding of DpsAbstractWebView, and getDependencies reports all four as members-injection
 * dependencies. injectMembers sets this class's three fields, then hands the same object to the
 * superclass binding. attach has to run first, because injectMembers reads bindings that stay null
 * until attach has set them.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<HtmlAssetView>} implementation which injects the dependencies follows JSR 330
 * injection rules.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements
    MembersInjector<HtmlAssetView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsAbstractWebView> supertype;

    public HtmlAssetView$$InjectAdapter() {
        super(null, "members/com.adobe.symp15.content.HtmlAssetView", false, HtmlAssetView.class);
    }

    @Override
    public void attach(final Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
            "com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils",
            HtmlAssetView.class);
        _threadUtils = (Binding<ThreadUtils>) linker
        .requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", HtmlAssetView.class);
        // The members/ key requests the superclass's field-injection binding rather than a
        // provider of a DpsAbstractWebView instance.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
            "members/com.adobe.symp15.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final HtmlAssetView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        // Runs after this class's own fields are set and fills the fields declared on
        // DpsAbstractWebView; without it those superclass fields would stay unset.
        supertype.injectMembers(object);
    }
}
