package com.adobe.symp15.library.operation;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.purchasing.PurchasingServiceFactory;
import com.adobe.symp15.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<LibraryUpdate>} for performing
 * members injection of {@code LibraryUpdate}.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;

  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The key has a "members/" prefix because this binding only injects fields into an existing
    // instance and never constructs one, which is why the provider slot is null.
    super(null, "members/com.adobe.symp15.library.operation.LibraryUpdate", NOT_SINGLETON, LibraryUpdate.class);
  }

  /**
   * Configure this Binding by providing the bindings for each injected
   * field to the Linker.
   */
  @Override public void attach(Linker linker) {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding( "com.adobe.symp15.persistence.PersistenceManager", LibraryUpdate.class );
      _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding( "com.adobe.symp15.purchasing.PurchasingServiceFactory", LibraryUpdate.class );
      _entitlementService = (Binding<EntitlementService>) linker.requestBinding( "com.adobe.symp15.entitlement.EntitlementService", LibraryUpdate.class );
      _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.adobe.symp15.utils.RenditionUtils", LibraryUpdate.class);
      _distributionService = (Binding<DistributionService>) linker.requestBinding("com.adobe.symp15.distribution.DistributionService", LibraryUpdate.class);
      _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.adobe.symp15.model.FolioFactory", LibraryUpdate.class);
      _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", LibraryUpdate.class);

      // The superclass binding is requested as a members-only binding so the fields of Operation
      // are injected too; the extra flags mark it as not required at link time.
      supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.symp15.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  /**
   * Add each dependency of this binding to the specified
   * set. This will be invoked by the linker immediately after linking all
   * bindings. Implementations should not do any work in this method beyond
   * adding bindings to the set.
   *
   * @param getBindings the complete set of @Provides bindings. Contains only
   *      the framework bindings after the attach method is invoked.
   * @param injectMembersBindings an output parameter containing all {@link
   *      dagger.MembersInjector} bindings. Must not be null.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All of these are added as members-injection dependencies, so the linker checks they can be
    // resolved before injection starts.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);

    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the members of {@code instance}, including the members of
   * its supertype.
   */
  @Override public void injectMembers(LibraryUpdate instance) {
      // Field writes rely on the fields of LibraryUpdate being package-private, which is why they
      // cannot be made private.
      instance._persistenceManager = _persistenceManager.get();
      instance._purchasingServiceFactory = _purchasingServiceFactory.get();
      instance._entitlementService = _entitlementService.get();
      instance._renditionUtils = _renditionUtils.get();
      instance._distributionService = _distributionService.get();
      instance._folioFactory = _folioFactory.get();
      instance._settingsService = _settingsService.get();

      // The superclass fields are injected after this class's own fields, by the Operation
      // binding.
      supertype.injectMembers(instance);
  }
}
