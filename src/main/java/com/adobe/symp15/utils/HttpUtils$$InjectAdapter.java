/*
 * Supplies HttpUtils instances to the dependency graph. attach resolves the
 * HttpUrlConnectionFactory binding, and get builds the object and injects that factory into its
 * field. attach must run before get or injectMembers.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code HttpUtils} and its injectable members.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {

  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("com.adobe.symp15.utils.HttpUtils", "members/com.adobe.symp15.utils.HttpUtils", true, HttpUtils.class);
  }
  @Override public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.adobe.symp15.net.HttpUrlConnectionFactory", HttpUtils.class);
  }
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(_httpFactory);
  }
  @Override public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(HttpUtils object) {
    // get calls this right after construction, so any HttpUtils returned by get already has its
    // connection factory set.
    object._httpFactory = _httpFactory.get();
  }
}
