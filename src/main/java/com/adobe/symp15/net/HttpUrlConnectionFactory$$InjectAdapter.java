/*
 * Dagger binding that builds HttpUrlConnectionFactory through its no-argument constructor; it has
 * no dependencies to link and no members to inject.
 */
package com.adobe.symp15.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

  public HttpUrlConnectionFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key and the requiring class; true marks a
    // singleton binding, matching the class's @Singleton annotation.
    super("com.adobe.symp15.net.HttpUrlConnectionFactory", "members/com.adobe.symp15.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }


  @Override
  public HttpUrlConnectionFactory get() {
    HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
    return result;
  }

}
