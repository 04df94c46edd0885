/*
 * Dagger binding that builds ConfigService through its injected constructor. attach must run
 * first: it asks the linker for the ConfigXmlParser and HttpUtils bindings. getDependencies
 * reports both as get-time dependencies, and get then passes their current values into the
 * constructor, so a ConfigService is only produced once both bindings are linked.
 */
package com.adobe.symp15.configuration;

import com.adobe.symp15.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // The third argument flags the binding as a singleton, in line with the @Singleton annotation
    // on ConfigService.
    super("com.adobe.symp15.configuration.ConfigService", "members/com.adobe.symp15.configuration.ConfigService", true, ConfigService.class);
  }

  @Override
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.adobe.symp15.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.symp15.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    return new ConfigService(configParser.get(), httpUtils.get());
  }
}
