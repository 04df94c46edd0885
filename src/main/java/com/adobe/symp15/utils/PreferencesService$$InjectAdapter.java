package com.adobe.symp15.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding for {@link com.adobe.symp15.utils.PreferencesService}.
 */
public final class PreferencesService$$InjectAdapter extends Binding<com.adobe.symp15.utils.PreferencesService> implements Provider<com.adobe.symp15.utils.PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.adobe.symp15.utils.PreferencesService", "members/com.adobe.symp15.utils.PreferencesService", true, com.adobe.symp15.utils.PreferencesService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified name of the single constructor dependency. This must run
    // before get.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.adobe.symp15.utils.SharedPreferencesFactory", com.adobe.symp15.utils.PreferencesService.class);
  }

  /**
   * Copy the list of the transitive injectable types directly required this binding
   * to the {@code bindings} set.
   */
  @Override
  public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public com.adobe.symp15.utils.PreferencesService get() {
    // The true flag in the constructor above makes this a singleton binding, so get is expected to
    // be called once per graph.
    return new com.adobe.symp15.utils.PreferencesService(sharedPreferencesFactory.get());
  }

}
