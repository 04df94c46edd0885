/*
 * Dagger binding that supplies BackgroundExecutor to the injector: the constructor registers the
 * provider and members keys with the singleton flag set, and get builds the object with its
 * no-argument constructor.
 */
package com.adobe.symp15.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    super("com.adobe.symp15.utils.concurrent.BackgroundExecutor",
        "members/com.adobe.symp15.utils.concurrent.BackgroundExecutor",
        true, com.adobe.symp15.utils.concurrent.BackgroundExecutor.class);
  }
  @Override
  public BackgroundExecutor get()
  {
    return new BackgroundExecutor();
  }

}
