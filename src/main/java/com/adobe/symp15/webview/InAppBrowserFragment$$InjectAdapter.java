/*
 * Dagger binding that builds InAppBrowserFragment instances and fills their three injected fields.
 * attach looks up each dependency binding by key from the linker, and getDependencies reports them
 * as member-injection dependencies. get constructs a fragment and passes it to injectMembers,
 * which copies each binding's current value into the fragment's package-visible fields. attach
 * must run before get or injectMembers, because the three binding fields start null.
 */
package com.adobe.symp15.webview;

import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The first key lets this binding provide instances and the second lets it inject members; the
    // false argument marks the binding as not a singleton, so every get returns a new fragment.
    super("com.adobe.symp15.webview.InAppBrowserFragment", "members/com.adobe.symp15.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.symp15.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.adobe.symp15.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    // The fragment's constructor already injects itself through the application graph, so its
    // fields are set there and then set again by injectMembers.
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }

}
