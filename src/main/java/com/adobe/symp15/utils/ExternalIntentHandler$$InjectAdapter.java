/*
 * Supplies ExternalIntentHandler instances to the dependency graph. attach asks the linker for the
 * tracker-service binding, and get builds an instance with the no-argument constructor and then
 * fills its tracker field from that binding. attach must run before get or injectMembers, because
 * _trackerService stays null until then.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ExternalIntentHandler} and its injectable members.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {

  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // The third argument marks the binding as a singleton, which matches the annotation on the
    // class.
    super("com.adobe.symp15.utils.ExternalIntentHandler", "members/com.adobe.symp15.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.adobe.symp15.analytics.TrackerService", ExternalIntentHandler.class);
  }
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(_trackerService);
  }
  @Override public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }
}
