package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which injects
 * {@link FolioViewUtils}.
 * <strong>This class is an internal implementation detail. Do not reference this type from
 * working code, or else your obfuscator will break reflective injection.</strong>
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    // Requests the DeviceUtils binding on behalf of FolioViewUtils, which must be linked before
    // inject runs.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
    // Writes the static field once, and every FolioViewUtils instance shares it.
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
