/*
 * Lets Dagger both construct and inject SettingsApi. attach resolves a TrackerService binding for
 * the constructor argument and the JsApiService members binding. get builds the object through the
 * @Inject constructor and then injects the inherited fields. injectMembers only delegates, since
 * SettingsApi itself declares no injected fields.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    // Unlike a members-only adapter, this passes a provide key, so the graph can also hand out new
    // SettingsApi instances through get.
    super("com.adobe.symp15.jsapi.SettingsApi", "members/com.adobe.symp15.jsapi.SettingsApi", false, SettingsApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.adobe.symp15.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.adobe.symp15.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // TrackerService is a get dependency because construction needs it. The superclass binding is
    // needed only for field injection.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsApi get() {
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }

}
