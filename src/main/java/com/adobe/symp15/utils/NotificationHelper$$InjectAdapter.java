/*
 * Supplies NotificationHelper to Dagger's runtime graph. It declares no dependencies, so get
 * simply calls the no-argument constructor, and the true flag in the super call marks the binding
 * as a singleton.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.adobe.symp15.utils.NotificationHelper}.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<com.adobe.symp15.utils.NotificationHelper> implements Provider<com.adobe.symp15.utils.NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("com.adobe.symp15.utils.NotificationHelper", "members/com.adobe.symp15.utils.NotificationHelper", true, com.adobe.symp15.utils.NotificationHelper.class);
  }

  @Override
  public com.adobe.symp15.utils.NotificationHelper get() {
    return new com.adobe.symp15.utils.NotificationHelper();
  }

}
