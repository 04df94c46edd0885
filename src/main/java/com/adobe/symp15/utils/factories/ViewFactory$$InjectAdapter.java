package com.adobe.symp15.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    // Dagger singleton binding built by the no-argument constructor.
    super("com.adobe.symp15.utils.factories.ViewFactory",
        "members/com.adobe.symp15.utils.factories.ViewFactory",
        true, com.adobe.symp15.utils.factories.ViewFactory.class);
  }
  @Override
  public ViewFactory get()
  {
    return new ViewFactory();
  }

}
