/*
 * Dagger binding for StreamFactory: it registers the provider and members keys with the singleton
 * flag set, and get returns a new instance from the no-argument constructor.
 */
package com.adobe.symp15.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("com.adobe.symp15.utils.factories.StreamFactory",
        "members/com.adobe.symp15.utils.factories.StreamFactory",
        true, com.adobe.symp15.utils.factories.StreamFactory.class);
  }
  @Override
  public StreamFactory get()
  {
    return new StreamFactory();
  }

}
