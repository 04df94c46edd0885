/*
 * Dagger binding adapter that builds UpgradeHelper and fills its four injected fields. The Linker
 * must call attach first, to look up each dependency's binding by key. getDependencies then
 * reports those bindings to the graph, and get creates the object with the no-argument constructor
 * before handing it to injectMembers.
 */
package com.adobe.symp15.persistence;

import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.SharedPreferencesFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // Passes the provide key, the members key, true for singleton scope (matching @Singleton on
    // UpgradeHelper), and the class that requires the bindings.
    super("com.adobe.symp15.persistence.UpgradeHelper", "members/com.adobe.symp15.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.symp15.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.symp15.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.symp15.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into the member-injection set and none into getBindings, because the
    // values are set on fields rather than passed to a constructor.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UpgradeHelper object) {
    // Each binding field stays null until attach runs, so calling this earlier throws
    // NullPointerException.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
