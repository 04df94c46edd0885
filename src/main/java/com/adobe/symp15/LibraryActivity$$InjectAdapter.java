/*
 * Binds LibraryActivity into the Dagger 1 object graph, resolving its eight @Inject fields plus
 * the members binding of its superclass PurchasingActivity. The linker calls attach to look up
 * each binding by key. getDependencies reports all nine as members-injection dependencies so the
 * graph can be checked. injectMembers then copies one instance from each binding into the activity
 * before delegating to the superclass binding. get builds a new activity with its no-argument
 * constructor and runs the same injection, so attach must have run first or the field lookups meet
 * null bindings.
 */
package com.adobe.symp15;

import com.adobe.symp15.auth.AuthProgressDialogFactory;
import com.adobe.symp15.auth.AuthenticationHandlerFactory;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.purchasing.PurchasingActivity;
import com.adobe.symp15.utils.AssetUtils;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Binding for the injected fields declared in PurchasingActivity, reached through its members/
   * key rather than a provide key, since only field injection is needed.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The false marks the binding as not a singleton, so each get call constructs a new
    // LibraryActivity.
    super("com.adobe.symp15.LibraryActivity", "members/com.adobe.symp15.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.adobe.symp15.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.adobe.symp15.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.adobe.symp15.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix asks for the injector of PurchasingActivity's fields, not for a way to
    // construct one. The two extra flags are passed to the linker for this request only.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.adobe.symp15.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are injected last, after this class's own eight fields. Every assignment
    // here reads a binding that attach set earlier.
    supertype.injectMembers(object);
  }

}
