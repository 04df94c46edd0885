/*
 * Dagger members injector for TocListView. attach looks up three bindings by type key,
 * getDependencies reports them as member-injection dependencies, and injectMembers assigns each
 * resolved instance to the view's package-visible fields. attach must run before either of the
 * other two.
 */
package com.adobe.symp15.folioview.toc;

import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the class members of TocListView to a members injector
 * that can be used to inject values to A instance's members marked with @Inject.
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  /**
   * The key has the "members/" prefix, so this binding injects fields only and never constructs a
   * TocListView.
   */
  public TocListView$$InjectAdapter() {
    super(null, "members/com.adobe.symp15.folioview.toc.TocListView", NOT_SINGLETON, TocListView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.adobe.symp15.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as member-injection dependencies; getBindings is left untouched since no constructor
    // is injected.
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(TocListView object) {
    // Each get() returns whatever its binding provides; whether instances are shared depends on
    // those bindings.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }

}
