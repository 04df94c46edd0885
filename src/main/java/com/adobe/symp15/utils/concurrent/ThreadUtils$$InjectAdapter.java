/*
 * Dagger binding for ThreadUtils: it registers the provider and members keys with the singleton
 * flag set, and get returns a new instance from the no-argument constructor.
 */
package com.adobe.symp15.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    super("com.adobe.symp15.utils.concurrent.ThreadUtils",
        "members/com.adobe.symp15.utils.concurrent.ThreadUtils",
        true, com.adobe.symp15.utils.concurrent.ThreadUtils.class);
  }
  @Override
  public ThreadUtils get()
  {
    return new ThreadUtils();
  }

}
