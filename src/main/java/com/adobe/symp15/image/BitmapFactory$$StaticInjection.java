/*
 * Sets BitmapFactory's static DeviceUtils field: attach asks the linker for the binding, and
 * inject later copies the binding's value into that field.
 */
package com.adobe.symp15.image;

import com.adobe.symp15.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects static fields annotated with {@code @Inject}.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {

  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    // Throws a NullPointerException unless attach ran first.
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }

}
