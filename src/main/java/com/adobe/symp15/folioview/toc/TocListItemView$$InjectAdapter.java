package com.adobe.symp15.folioview.toc;

import com.adobe.symp15.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the class members of TocListItemView to a members injector
 * that can be used to inject values to A instance's members marked with @Inject.
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
  /**
   * Filled in by attach and read on each injection.
   */
  private Binding<BitmapFactory> _bitmapFactory;

  /**
   * Registers the members key for TocListItemView; the instance is not a singleton.
   */
  public TocListItemView$$InjectAdapter() {
    super(null, "members/com.adobe.symp15.folioview.toc.TocListItemView", NOT_SINGLETON, TocListItemView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the BitmapFactory class name, which must match the key of its provider.
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.symp15.image.BitmapFactory", TocListItemView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members injection applies, because the view is inflated from layout rather than
    // constructed by the graph.
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    // Assigns the package-private field directly, so the field must stay non-private.
    object._bitmapFactory = _bitmapFactory.get();
  }

}
