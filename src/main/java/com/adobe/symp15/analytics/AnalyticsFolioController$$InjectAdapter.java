/*
 * Describes to the Dagger linker how to build and inject AnalyticsFolioController, which needs
 * FolioViewUtils and TrackerService. attach resolves both bindings and getDependencies lists them
 * as members-injection dependencies. get builds the controller with its no-arg constructor before
 * injectMembers fills both fields. attach must run first, since both binding fields are null until
 * then.
 */
package com.adobe.symp15.analytics;

import com.adobe.symp15.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Law of Demeter compliant description of how dependencies for a class are injected.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on
    // AnalyticsFolioController.
    super("com.adobe.symp15.analytics.AnalyticsFolioController", "members/com.adobe.symp15.analytics.AnalyticsFolioController", true, com.adobe.symp15.analytics.AnalyticsFolioController.class);
  }

  @Override
  public void attach(Linker linker) {
    // The second argument names the class that requires each binding.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", com.adobe.symp15.analytics.AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.adobe.symp15.analytics.TrackerService", com.adobe.symp15.analytics.AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
