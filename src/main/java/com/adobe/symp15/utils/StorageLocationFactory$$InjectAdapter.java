/*
 * Supplies StorageLocationFactory to the graph. It has no injected fields, so get simply calls the
 * no-arg constructor.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of injectable members.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
    implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // The true flag marks the binding singleton, matching @Singleton.
    super("com.adobe.symp15.utils.StorageLocationFactory", "members/com.adobe.symp15.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }

}
