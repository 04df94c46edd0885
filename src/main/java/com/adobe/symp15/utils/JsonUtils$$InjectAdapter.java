/*
 * Provides JsonUtils as a singleton binding through its no-argument constructor. There are no
 * members to inject and no dependencies to link.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code JsonUtils}'s constructor.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("com.adobe.symp15.utils.JsonUtils", "members/com.adobe.symp15.utils.JsonUtils", true, JsonUtils.class);
  }
  @Override public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }
}
