/*
 * Performs field injection for FolioViewController through Dagger's runtime linking. The linker
 * calls attach to look up one binding per injected field by the key of that field's type.
 * getDependencies reports those bindings so the graph can resolve them. injectMembers copies each
 * binding's current value into the matching field of a given controller. attach must run before
 * the other two methods, since every binding field is null until then, and the adapter can only
 * inject members, never build a controller itself.
 */
package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.analytics.AnalyticsFolioController;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<FolioViewController> implementation which satisfies JIT bindings.
 *
 * Used internally to inject members on injectable types or those without
 * explicit bindings.
 *
 * NOTE: Generated. Do not modify!
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * Each binding field matches the same-named field of FolioViewController and is filled once by
   * attach.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // A null provide key together with a members key makes this binding serve member injection
    // only; NOT_SINGLETON means no shared instance is kept.
    super(null, "members/com.adobe.symp15.folioview.controller.FolioViewController", NOT_SINGLETON, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/provides.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names, so renaming or moving a dependency type means changing
    // its key here too; FolioViewController.class is named as the requirer of every binding.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.symp15.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.symp15.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.adobe.symp15.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.adobe.symp15.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.symp15.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.symp15.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.symp15.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Used internally to retrieve bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, because all of
    // them are consumed only by injectMembers.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Used internally to inject dependencies.
   */
  @Override
  public void injectMembers(FolioViewController object) {
    // These direct writes need the controller's fields to be non-private and in this package; each
    // get() returns whatever instance its binding resolves to.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
