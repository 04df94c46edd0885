/*
 * Dagger binding for ScrollerFactory: it registers the provider and members keys with the
 * singleton flag set, and get creates the factory with its empty constructor.
 */
package com.adobe.symp15.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    super("com.adobe.symp15.utils.factories.ScrollerFactory",
        "members/com.adobe.symp15.utils.factories.ScrollerFactory",
        true, com.adobe.symp15.utils.factories.ScrollerFactory.class);
  }
  @Override
  public ScrollerFactory get()
  {
    return new ScrollerFactory();
  }

}
