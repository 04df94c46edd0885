/*
 * Injects six services into the fields of an existing DpsAbstractWebView for a Dagger 1 object
 * graph. The linker first calls attach to look up a binding for each service type, then
 * getDependencies to learn what those bindings are. Only then can injectMembers copy each
 * binding's value into the view.
 */
package com.adobe.symp15.webview;

import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;
import com.adobe.symp15.folioview.gesture.FolioViewGestureListener;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<WebViewUtils> _webViewUtils;

  public DpsAbstractWebView$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding never builds a view itself; it
    // only fills in one that already exists. NOT_SINGLETON means it caches no instance.
    super(null, "members/com.adobe.symp15.webview.DpsAbstractWebView", NOT_SINGLETON, DpsAbstractWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is found by the fully qualified type name as its key. DpsAbstractWebView is
    // passed as the class that needs it, so a missing binding can be traced back to it. This must
    // run before injectMembers, or the fields it reads are still null.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.adobe.symp15.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.adobe.symp15.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.symp15.web.WebViewUtils", DpsAbstractWebView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into getBindings, because this binding
    // has no constructor dependencies.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_centralGestureListener);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_webViewUtils);
  }

  @Override public void injectMembers(DpsAbstractWebView object) {
    // The fields are assigned directly, so they must be visible from this package.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
