/*
 * Provides SharedPreferencesFactory instances to the graph. The class has no injected fields, so
 * there is no attach or getDependencies, and get only calls the no-arg constructor.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of injectable members.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
    implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    // The true flag marks the binding singleton, matching @Singleton.
    super("com.adobe.symp15.utils.SharedPreferencesFactory", "members/com.adobe.symp15.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}
