package com.adobe.symp15.library.settings;

import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.PreferencesService;
import com.adobe.symp15.utils.StorageUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<StorageSelectorFragment>} implementation which satisfies
 * JSR-330 injection requirements.
 *
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements Provider<StorageSelectorFragment>, MembersInjector<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // Key and members key for the fragment; false means it is not a singleton, so get builds a new
    // fragment each time.
    super("com.adobe.symp15.library.settings.StorageSelectorFragment", "members/com.adobe.symp15.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The keys are the full class names of the field types; renaming or moving a type means
    // changing its key here as well.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.symp15.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.symp15.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.symp15.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Used internally to obtain dependencies for an injectable
   * constructor, fields, and methods at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are field (members) dependencies; the constructor takes no arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<StorageSelectorFragment>}.
   */
  @Override
  public StorageSelectorFragment get() {
    // The fragment constructor also injects itself through the application graph, so its fields
    // are set twice on this path.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<StorageSelectorFragment>}.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // The bindings must be attached first, or these get calls fail because the fields are null.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
