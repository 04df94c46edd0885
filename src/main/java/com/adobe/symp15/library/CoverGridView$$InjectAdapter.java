/*
 * Performs Dagger members injection for CoverGridView, which requests injection on itself from its
 * constructors through the application graph. attach resolves one binding per injected field, and
 * getDependencies reports all four as members dependencies. injectMembers copies each binding's
 * current value into the matching field. There is no superclass binding, so only these four fields
 * are set.
 */
package com.adobe.symp15.library;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.utils.AssetUtils;
import com.adobe.symp15.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // The null provide key means the graph never constructs a CoverGridView through this binding.
    // The view creates itself and then asks to be injected.
    super(null, "members/com.adobe.symp15.library.CoverGridView", false, CoverGridView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.adobe.symp15.utils.AssetUtils", CoverGridView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  @Override
  public void injectMembers(CoverGridView object) {
    // The CoverGridView constructors use _settingsService, _assetUtils and _libraryModel right
    // after inject returns, so all of them must be filled here first.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }

}
