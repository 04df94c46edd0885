/*
 * Supplies Dagger with fully injected NavigationController instances. The constructor registers
 * the provide key, the members key and the class. attach() must run first: it asks the Linker for
 * one binding per injected field and keeps them. getDependencies() reports those bindings to the
 * graph. get() builds the object with the no-argument constructor and then calls injectMembers(),
 * which copies one value from each stored binding into the matching package-private field.
 */
package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.symp15.folioview.controller.NavigationController that injects its fields.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // The third argument, true, marks this binding as a singleton, so the graph hands out one
    // shared controller.
    super("com.adobe.symp15.folioview.controller.NavigationController", "members/com.adobe.symp15.folioview.controller.NavigationController", true, NavigationController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.adobe.symp15.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", NavigationController.class);
  }

  /**
   * Used internally get dependencies at run time
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into getBindings, because the
    // constructor takes no arguments and only fields are injected.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@link javax.inject.Inject @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(NavigationController object) {
    // These assignments reach the controller's package-private fields, which works only because
    // this adapter sits in the same package.
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
