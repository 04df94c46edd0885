/*
 * Dagger members-injection adapter that fills the three injected fields of ImagePanOverlayView.
 * attach looks up each dependency's binding by its type key through the Linker, getDependencies
 * reports those bindings as members-injection dependencies, and injectMembers copies each
 * binding's value into the matching field. attach has to run before injectMembers, because the
 * binding fields stay null until then.
 */
package com.adobe.symp15.content.overlays;

import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // No provide key is passed, so this binding only injects members under the members key; the
    // false flag marks it as not a singleton.
    super(null, "members/com.adobe.symp15.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.adobe.symp15.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.adobe.symp15.content.RendererFactory", ImagePanOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
