/*
 * Provides FileUtils as a singleton binding. FileUtils has no injected fields, so get only calls
 * the no-argument constructor.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code FileUtils}'s constructor.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.adobe.symp15.utils.FileUtils", "members/com.adobe.symp15.utils.FileUtils", true, FileUtils.class);
  }
  @Override public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
