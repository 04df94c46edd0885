/*
 * Lets Dagger build a ViewControllerFactory and fill its three injected fields. attach must run
 * before getDependencies, get or injectMembers, because it looks up the SignalFactory,
 * FolioViewUtils and SettingsService bindings by key through the linker. get builds the factory
 * with its no-argument constructor and then passes it to injectMembers, which copies each
 * binding's instance into the matching field.
 */
package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements
    Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key; true marks
    // the binding as a singleton, matching the class's @Singleton annotation.
    super("com.adobe.symp15.folioview.controller.ViewControllerFactory", "members/com.adobe.symp15.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set rather than the get set, because the
    // factory receives them through fields and not through constructor arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }
}
