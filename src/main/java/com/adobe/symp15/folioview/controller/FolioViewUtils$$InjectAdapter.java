package com.adobe.symp15.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioViewUtils>} implementation which satisfies dependencies
 * of the injectable constructor.
 * <strong>This class is an internal implementation detail. Do not reference this type from
 * working code, or else your obfuscator will break reflective injection.</strong>
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
    implements Provider<FolioViewUtils> {
  public FolioViewUtils$$InjectAdapter() {
    super("com.adobe.symp15.folioview.controller.FolioViewUtils", "members/com.adobe.symp15.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  @Override
  public FolioViewUtils get() {
    // The constructor takes no arguments, so nothing is resolved here; _deviceUtils is set
    // separately by static injection.
    FolioViewUtils result = new FolioViewUtils();
    return result;
  }
}
