/*
 * Dagger members injector that fills the five @Inject fields of ContentImpl. attach asks the
 * Linker for each dependency binding by its key string, getDependencies reports them as
 * injection-time dependencies, and injectMembers copies each resolved instance straight into the
 * object's package-visible fields. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.StorageUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter which injects the {@literal @}Inject fields of
 * {@code ContentImpl}.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl>
    implements MembersInjector<ContentImpl> {
  /**
   * One binding per injected field of ContentImpl, each filled by attach and read in
   * injectMembers.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageUtils> _storageUtils;

  /** Creates a new injection adapter for {@link com.adobe.symp15.model.ContentImpl}. */
  public ContentImpl$$InjectAdapter() {
    // The null provide key means this binding only injects members of an existing ContentImpl and
    // never constructs one, and false marks it as not a singleton.
    super(null, "members/com.adobe.symp15.model.ContentImpl", false, ContentImpl.class);
  }

  @Override
  public void attach(Linker linker) {
      // Each request names ContentImpl as the requester, so the linker can report which class
      // needed a binding it cannot find.
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
          "com.adobe.symp15.persistence.PersistenceManager", ContentImpl.class);
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
          "com.adobe.symp15.signal.SignalFactory", ContentImpl.class);
      _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
          "com.adobe.symp15.utils.concurrent.BackgroundExecutor", ContentImpl.class);
      _fileUtils = (Binding<FileUtils>) linker.requestBinding(
          "com.adobe.symp15.utils.FileUtils", ContentImpl.class);
      _storageUtils = (Binding<StorageUtils>) linker.requestBinding(
          "com.adobe.symp15.utils.StorageUtils", ContentImpl.class);
  }

  /**
   * All five bindings go into injectBindings, and getBindings stays empty because no ContentImpl
   * constructor is injected here.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_persistenceManager);
    injectBindings.add(_signalFactory);
    injectBindings.add(_executor);
    injectBindings.add(_fileUtils);
    injectBindings.add(_storageUtils);
  }

  @Override
  public void injectMembers(ContentImpl object) {
    // Direct field assignment works only because these fields are package-private and ContentImpl
    // shares this package.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._storageUtils = _storageUtils.get();
  }
}
