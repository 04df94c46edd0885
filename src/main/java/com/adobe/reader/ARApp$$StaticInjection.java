/*
 * Dagger static injector for ARApp: attach looks up the DeviceUtils and BitmapPool bindings by
 * their class-name keys, and inject then copies each binding's instance into ARApp's matching
 * static field, so attach must run first.
 */
package com.adobe.reader;

import com.adobe.symp15.image.BitmapPool;
import com.adobe.symp15.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.adobe.symp15.image.BitmapPool", ARApp.class);
  }

  /**
   * Throws a NullPointerException if attach has not filled the bindings yet.
   */
  @Override public void inject() {
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
