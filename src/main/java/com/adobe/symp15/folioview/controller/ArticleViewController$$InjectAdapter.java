/*
 * Lets Dagger fill the six injected fields of ArticleViewController. attach must run first: it
 * asks the Linker for one binding per dependency, keyed by the type's fully qualified name.
 * getDependencies reports those bindings as members-injection dependencies, and injectMembers
 * copies each binding's get() result into the matching field.
 */
package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Injection Adapter for the ArticleViewController
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  public ArticleViewController$$InjectAdapter() {
    // A null provide key means this binding only injects members; the key carries the "members/"
    // prefix and false marks it as not a singleton.
    super(null, "members/com.adobe.symp15.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }
  
  @Override
  public void attach(Linker linker) {
    // Each key string must equal the dependency's full class name, and ArticleViewController is
    // recorded as the type that requires it.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.symp15.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.symp15.utils.factories.ViewFactory", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.symp15.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.adobe.symp15.folioview.controller.NavigationController", ArticleViewController.class);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into injectMembersBindings and none into getBindings, since they are used only
    // for field injection.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Fields must be visible from this package for these assignments; calling this before attach
    // finds null bindings.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }

}
