/*
 * Dagger members-injection binding that fills the WebViewUtils and ExternalIntentHandler fields of
 * an HtmlLibraryView created elsewhere. attach resolves both dependencies by their key strings,
 * getDependencies reports them to the graph, and injectMembers copies their current values into
 * the view.
 */
package com.adobe.symp15.library;

import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Injector implementation for HtmlLibraryView.
 *
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView>
{
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter()
  {
    // The null provide key and false flag mean the binding only injects and never constructs.
    super(null, "members/com.adobe.symp15.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.symp15.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_webViewUtils);
    // Both bindings are reported so the linker resolves them before injectMembers asks for their
    // values.
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object)
  {
    // Assigns package-private fields directly, so the adapter must share the view's package.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
