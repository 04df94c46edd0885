package com.adobe.dps.sdk;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ViewerSdkService.SdkBinder>} which implements members injection for
 * {@link com.adobe.dps.sdk.ViewerSdkService.SdkBinder}. This class uses JIT bindings
 * and is likely incompatible with Proguard.
 */
public final class ViewerSdkService$SdkBinder$$InjectAdapter extends Binding<ViewerSdkService.SdkBinder>
  implements MembersInjector<ViewerSdkService.SdkBinder> {
  private Binding<LibraryModel> _libraryModel;
  private Binding<SettingsService> _settingsService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<IAdobeViewer.Stub> supertype;

  public ViewerSdkService$SdkBinder$$InjectAdapter() {
    // The provide key is null, so the graph never constructs a binder. It only injects into one
    // built elsewhere, since the constructor needs a Service.
    super(null, "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", false, ViewerSdkService.SdkBinder.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method acquires linked bindings to each of the injected
   * fields and to the supertype's members.
   */
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", ViewerSdkService.SdkBinder.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", ViewerSdkService.SdkBinder.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", ViewerSdkService.SdkBinder.class);
    // This requests the members binding of the AIDL Stub supertype, so any injectable members
    // declared there are filled in as well.
    supertype = (Binding<IAdobeViewer.Stub>) linker.requestBinding("members/com.adobe.dps.sdk.IAdobeViewer$Stub", ViewerSdkService.SdkBinder.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method provides access to each of the dependencies that this binding
   * manages.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects dependencies into the fields and methods on {@code instance}.
   */
  @Override public void injectMembers(ViewerSdkService.SdkBinder object) {
    // Direct assignment only works because these fields are package-visible @Inject fields; making
    // them private would break this adapter.
    object._libraryModel = _libraryModel.get();
    object._settingsService = _settingsService.get();
    object._executor = _executor.get();
    // The supertype's members are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
