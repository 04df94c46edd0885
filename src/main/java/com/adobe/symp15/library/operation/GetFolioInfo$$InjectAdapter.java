/*
 * Fills the seven @Inject fields of GetFolioInfo for Dagger's object graph. The linker first calls
 * attach, which looks up one binding for each field by its type-name key, plus a members binding
 * for the Operation superclass. getDependencies then reports all eight bindings to the graph.
 * injectMembers reads each binding's value into the matching field and passes the same object on
 * to the superclass binding, so attach must run before injectMembers.
 */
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
 * Injects the members of {@code GetFolioInfo} using Dagger.
 *
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo>
    implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  /**
   * The provide key is null and only a members key is given, so this binding injects an already
   * constructed GetFolioInfo rather than creating one; it is not a singleton.
   */
  public GetFolioInfo$$InjectAdapter() {
    super(null, "members/com.adobe.symp15.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.symp15.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.adobe.symp15.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.symp15.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.adobe.symp15.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.adobe.symp15.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.adobe.symp15.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", GetFolioInfo.class);
    // The members/ prefix asks for Operation's field injector, which fills the inherited fields of
    // this same object instead of supplying a new Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.symp15.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(GetFolioInfo object) {
    // Writing the fields directly works because they are package-private and this adapter is in
    // the same package.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Runs after the subclass fields are set, so Operation's own injected fields are filled last.
    supertype.injectMembers(object);
  }

}
