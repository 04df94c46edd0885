package com.adobe.symp15.folioview.toc;

import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the class members of TocListAdapter to a members injector
 * that can be used to inject values to A instance's members marked with @Inject.
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
  /**
   * Filled in by attach and read on each injection.
   */
  private Binding<ThreadUtils> _threadUtils;

  /**
   * Registers the members key for TocListAdapter; the instance is not a singleton.
   */
  public TocListAdapter$$InjectAdapter() {
    super(null, "members/com.adobe.symp15.folioview.toc.TocListAdapter", NOT_SINGLETON, TocListAdapter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified ThreadUtils class name, which must match its provider's key.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members injection is needed, because the adapter is built with its own constructor.
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(TocListAdapter object) {
    // Assigns the package-private field directly, so the field must stay non-private.
    object._threadUtils = _threadUtils.get();
  }

}
