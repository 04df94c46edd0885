/*
 * Dagger adapter that builds StackDownloadManager instances for the object graph and fills their
 * fields. The linker first calls attach, which resolves seven bindings by key. getDependencies
 * then reports the Context binding as a constructor dependency and the other six as field
 * dependencies. get constructs the manager with the resolved Context and hands it to
 * injectMembers, which assigns the six fields. attach must have run before get or injectMembers,
 * or the binding fields are still null.
 */
package com.adobe.symp15.library.operation;

import android.content.Context;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.library.FolioOpenController;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.utils.NotificationHelper;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as the provider of new managers and as the injector of an existing manager's fields.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements Provider<StackDownloadManager>, MembersInjector<StackDownloadManager> {
  /**
   * Each binding field stays null until attach resolves it through the linker.
   */
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // Registers the provide key and the members key under which the linker finds this adapter; the
    // false flag leaves the binding unscoped, so each get call builds a new manager.
    super("com.adobe.symp15.library.operation.StackDownloadManager", "members/com.adobe.symp15.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified key and passes
    // StackDownloadManager.class as the class that requires it.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.adobe.symp15.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.adobe.symp15.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.adobe.symp15.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.symp15.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", StackDownloadManager.class);
  }

  /**
   * Used internally to retrieve bindings/providers for dependencies of
   * the injectable class at run time according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only Context is a constructor argument; the other six are assigned after construction, so
    // they go in the members set.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Returns a fully-injected instance of StackDownloadManager.
   */
  @Override
  public StackDownloadManager get() {
    // The manager's constructor finishes before injectMembers runs, so the assignments below
    // happen after any work done in that constructor.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance.
   */
  @Override
  public void injectMembers(StackDownloadManager object) {
    // Assigns by direct field access, so these fields must stay non-private and in this package.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
