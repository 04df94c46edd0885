/*
 * Provides MediaUtils as a singleton binding through its no-argument constructor. The audio
 * manager field is set by the class's own initializer, not by injection.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code MediaUtils}'s constructor.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.adobe.symp15.utils.MediaUtils", "members/com.adobe.symp15.utils.MediaUtils", true, MediaUtils.class);
  }
  @Override public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }
}
