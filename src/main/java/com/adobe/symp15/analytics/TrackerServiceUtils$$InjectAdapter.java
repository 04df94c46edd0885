/*
 * Dagger binding that creates TrackerServiceUtils. attach looks up the AlertUtils and
 * PreferencesService bindings by their key strings, getDependencies reports them to the graph, and
 * get builds a new instance from their current values. attach must run before the other two, since
 * both fields are null until it does.
 */
package com.adobe.symp15.analytics;

import com.adobe.symp15.utils.AlertUtils;
import com.adobe.symp15.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link TrackerServiceUtils}.
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils>
  implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // Passes the provide key, the members-injection key, true for singleton scope, and the class.
    super("com.adobe.symp15.analytics.TrackerServiceUtils", "members/com.adobe.symp15.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>)linker.requestBinding("com.adobe.symp15.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>)linker.requestBinding("com.adobe.symp15.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  @Override public TrackerServiceUtils get() {
    return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
  }

}
