package com.adobe.symp15.purchasing;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PurchasingServiceFactory>} implementation which satisfies
 * dependencies of instances of that type.
 */
public final class PurchasingServiceFactory$$InjectAdapter
   extends Binding<PurchasingServiceFactory>
   implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;

  public PurchasingServiceFactory$$InjectAdapter() {
    super("com.adobe.symp15.purchasing.PurchasingServiceFactory", "members/com.adobe.symp15.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override 
  public void attach(Linker linker) {
    // Both bindings are requested by key string with this class as the requester; the keys must
    // match the bound types exactly or linking fails.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.symp15.logging.LoggingService", PurchasingServiceFactory.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field injections, so they go into the members set rather than the
    // constructor set.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_loggingService);
  }

  /**
   * Returns the binding for {@code PurchasingServiceFactory}.
   */
  @Override 
  public PurchasingServiceFactory get() {
    // The constructor takes no arguments; the fields are filled in afterwards by injectMembers, so
    // they are null until it returns.
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance of
   *  {@code PurchasingServiceFactory}.
   */
  @Override 
  public void injectMembers(PurchasingServiceFactory object) {
    // Each call takes the current instance from the linked binding, so attach must have run before
    // this.
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }
}
