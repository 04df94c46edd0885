package com.adobe.symp15.image;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link BitmapFactory}'s constructor.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The final flag marks this binding as a singleton, matching the @Singleton annotation on
    // BitmapFactory.
    super("com.adobe.symp15.image.BitmapFactory", "members/com.adobe.symp15.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is called only once.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified class name, so these strings must be kept in step
    // if a dependency class is renamed or moved.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.symp15.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.symp15.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.adobe.symp15.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.symp15.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection. This method is called only once.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections, so they go into the members set and none into the
    // constructor set.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<BitmapFactory>}.
   */
  @Override
  public BitmapFactory get() {
    // The BitmapFactory constructor already injects its own fields from the application graph;
    // injectMembers then assigns them a second time from these bindings.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<BitmapFactory>}.
   */
  @Override
  public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
