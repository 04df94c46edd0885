/*
 * Builds EntitlementService objects for the Dagger object graph and fills in their injected
 * fields. attach looks up one binding for each of the three constructor arguments and each of the
 * six @Inject fields, and getDependencies reports those same bindings back to the linker. get then
 * calls the constructor with the argument bindings' values and passes the new object to
 * injectMembers. Every binding field starts null, so attach has to run before get or injectMembers
 * is called.
 */
package com.adobe.symp15.entitlement;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.SharedPreferencesFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
                                  implements Provider<EntitlementService>, MembersInjector<EntitlementService> {
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<DirectEntitlementService> field__directEntitlementService;
  private Binding<HttpUtils> field__httpUtils;
  private Binding<LoggingService> field__loggingService;
  private Binding<SettingsService> field__settingsService;
  private Binding<EntitlementXmlParser> field__xmlParser;
  /**
   * Bindings whose names start with parameter_ supply the constructor arguments, in the order that
   * get passes them.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SharedPreferencesFactory> parameter_sharedPrefsFactory;

  public EntitlementService$$InjectAdapter() {
    // The provide key and the members key are built from the class's fully qualified name, and the
    // third argument marks the binding as a singleton, which matches the @Singleton annotation on
    // EntitlementService.
    super("com.adobe.symp15.entitlement.EntitlementService", "members/com.adobe.symp15.entitlement.EntitlementService", true, EntitlementService.class);
  }

  /**
   * We need to explicitly bind each dependent object and associate it with the
   * target object graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key string has to be exactly the dependency's fully qualified type name for the linker
    // to find a matching binding, and EntitlementService.class is passed to record which type
    // requested it.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", com.adobe.symp15.entitlement.EntitlementService.class);
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", com.adobe.symp15.entitlement.EntitlementService.class);
    parameter_sharedPrefsFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.symp15.utils.SharedPreferencesFactory", com.adobe.symp15.entitlement.EntitlementService.class);

    field__httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.symp15.utils.HttpUtils", com.adobe.symp15.entitlement.EntitlementService.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", com.adobe.symp15.entitlement.EntitlementService.class);
    field__xmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("com.adobe.symp15.entitlement.EntitlementXmlParser", com.adobe.symp15.entitlement.EntitlementService.class);
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", com.adobe.symp15.entitlement.EntitlementService.class);
    field__directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("com.adobe.symp15.entitlement.DirectEntitlementService", com.adobe.symp15.entitlement.EntitlementService.class);
    field__loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.symp15.logging.LoggingService", com.adobe.symp15.entitlement.EntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field dependencies go into
    // injectMembersBindings, so the two sets mirror the split that attach makes.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_sharedPrefsFactory);

    injectMembersBindings.add(field__httpUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__xmlParser);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__directEntitlementService);
    injectMembersBindings.add(field__loggingService);
  }

  /**
   * Get an instance for the target object (this is a {@link Provider}) and inject
   * its requested dependencies.
   */
  @Override
  public EntitlementService get() {
    // The arguments must stay in the constructor's parameter order: signal factory, then
    // background executor, then shared-preferences factory.
    EntitlementService entitlementService = new EntitlementService(parameter_signalFactory.get(), parameter_backgroundExecutor.get(), parameter_sharedPrefsFactory.get());
    // The injected fields are assigned only after the constructor returns, so they are still null
    // inside the constructor; the background seeding task started there reads only the preferences
    // factory.
    injectMembers(entitlementService);
    return entitlementService;
  }

  /**
   * Injects any member fields or methods for target dependencies into their corresponding parameters.
   */
  @Override
  public void injectMembers(EntitlementService entitlementService) {
    // These assignments write the service's package-private fields directly, which is why this
    // class sits in the same package.
    entitlementService._httpUtils = field__httpUtils.get();
    entitlementService._settingsService = field__settingsService.get();
    entitlementService._xmlParser = field__xmlParser.get();
    entitlementService._deviceUtils = field__deviceUtils.get();
    entitlementService._directEntitlementService = field__directEntitlementService.get();
    entitlementService._loggingService = field__loggingService.get();

  }
}
