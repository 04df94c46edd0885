/*
 * Dagger members-injection binding for WebOverlayView. It cannot construct the view; it only fills
 * injected fields on an existing instance. attach() must run first: it resolves the
 * ContentLifecycleDelegateFactory binding and the DpsAbstractWebView members binding from the
 * linker. getDependencies() reports both bindings. injectMembers() then sets the factory field and
 * hands the object to the superclass binding.
 */
package com.adobe.symp15.content.overlays.web;

import com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.symp15.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The null provide key plus the "members/" key makes this binding usable only for field
    // injection, not for creating instances.
    super(null, "members/com.adobe.symp15.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    // The "members/" key requests the superclass's field-injection binding rather than a provider,
    // so inherited injected fields are filled too.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.symp15.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // Superclass fields are injected after this class's own field, using the same instance.
    supertype.injectMembers(object);
  }

}
