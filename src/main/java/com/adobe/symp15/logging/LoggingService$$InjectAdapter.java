package com.adobe.symp15.logging;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<LoggingService>} implementation which satisfies
 * JSR-330 injection requirements.
 *
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements Provider<LoggingService>, MembersInjector<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on the class, so get runs once
    // per graph.
    super("com.adobe.symp15.logging.LoggingService", "members/com.adobe.symp15.logging.LoggingService", true, LoggingService.class);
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
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.symp15.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Used internally to obtain dependencies for an injectable
   * constructor, fields, and methods at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only field dependencies are listed because the @Inject constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<LoggingService>}.
   */
  @Override
  public LoggingService get() {
    // The constructor leaves all fields null; nothing can be logged until injectMembers has run.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<LoggingService>}.
   */
  @Override
  public void injectMembers(LoggingService object) {
    // Bindings must be attached first, or these get calls fail.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
