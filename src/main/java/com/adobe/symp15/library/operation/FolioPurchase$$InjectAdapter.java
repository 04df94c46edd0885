/*
 * Dagger members injector for FolioPurchase: attach resolves bindings by key, getDependencies
 * reports them, and injectMembers fills the four service fields before delegating to Operation's
 * injector.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FolioPurchase>} implementation which satisfies JIT injections of
 * {@link FolioPurchase}, as well as injecting its members.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase>
                                                    implements MembersInjector<FolioPurchase> {
  /**
   * Each binding is null until attach runs, so injectMembers must not be called before linking.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The members/ key marks this as a members-only binding; the false argument declares it not a
    // singleton.
    super(null, "members/com.adobe.symp15.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

/**
   * Used internally by the injection framework to link its generated bindings together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, so a module providing each type must be reachable from
    // the linker.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding(
        "com.adobe.symp15.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding(
        "com.adobe.symp15.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding(
        "com.adobe.symp15.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding(
        "com.adobe.symp15.persistence.PersistenceManager", FolioPurchase.class);
    // The trailing false, true arguments request a members-only binding for the superclass.
    supertype = (Binding<Operation>)linker.requestBinding(
        "members/com.adobe.symp15.library.operation.Operation", FolioPurchase.class, false, true);
  }

  /**
   * Used internally by the injection framework to register this injector's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into the provision set, since this
    // adapter only injects fields.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(FolioPurchase object) {
    // Each get() resolves the provider at injection time, so the field receives whatever scope the
    // binding defines.
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
