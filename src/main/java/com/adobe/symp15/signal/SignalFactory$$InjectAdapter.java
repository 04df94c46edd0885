package com.adobe.symp15.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalFactory>} implementation which satisfies
 * dependencies of instances of that type.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("com.adobe.symp15.signal.SignalFactory", "members/com.adobe.symp15.signal.SignalFactory", true, SignalFactory.class);
  }

  /**
   * Returns the binding for {@code SignalFactory}.
   */
  @Override 
  public SignalFactory get() {
    // SignalFactory has no injected fields, so the instance needs no member injection.
    return new SignalFactory();
  }
}
