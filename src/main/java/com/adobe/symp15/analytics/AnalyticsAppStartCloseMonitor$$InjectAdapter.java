/*
 * Describes to the Dagger linker how to build and inject AnalyticsAppStartCloseMonitor. attach
 * resolves the single SharedPreferencesFactory binding, getDependencies reports it as a
 * members-injection dependency, and get or injectMembers copy its value into the monitor's field.
 * attach must run before get or injectMembers, because the binding field stays null until then.
 */
package com.adobe.symp15.analytics;

import com.adobe.symp15.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Law of Demeter compliant description of how dependencies for a class are injected.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation.
    super("com.adobe.symp15.analytics.AnalyticsAppStartCloseMonitor", "members/com.adobe.symp15.analytics.AnalyticsAppStartCloseMonitor", true, com.adobe.symp15.analytics.AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.symp15.utils.SharedPreferencesFactory", com.adobe.symp15.analytics.AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    // The no-arg constructor leaves the field empty, so injection has to follow construction.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
