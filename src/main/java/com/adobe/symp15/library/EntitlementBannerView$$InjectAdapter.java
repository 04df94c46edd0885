/*
 * Dagger members-injection binding that fills the WebViewUtils field of an EntitlementBannerView
 * built elsewhere. The null provide key and false flag mean it never constructs the view itself.
 * attach must run before injectMembers, because the dependency binding is only set there.
 */
package com.adobe.symp15.library;

import com.adobe.symp15.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Injector implementation for EntitlementBannerView.
 *
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView>
{
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter()
  {
    super(null, "members/com.adobe.symp15.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.symp15.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // The dependency is listed as needed for member injection only, since this binding offers no
    // get.
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object)
  {
    // Writes the package-private field directly, so this adapter must stay in the view's package.
    object._webViewUtils = _webViewUtils.get();
  }
}
