/*
 * Dagger binding that creates ConfigXmlParser with its no-argument constructor and then runs the
 * member injection inherited from BaseXmlParser. attach requests the BaseXmlParser members
 * binding. getDependencies lists it only among the member-injection dependencies, since the
 * constructor takes nothing. get and injectMembers both delegate to that supertype binding, so
 * attach must run before either of them.
 */
package com.adobe.symp15.configuration;

import com.adobe.symp15.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding{@literal <}ConfigXmlParser{@literal >}; used to construct instances and inject their members.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.adobe.symp15.configuration.ConfigXmlParser", "members/com.adobe.symp15.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.adobe.symp15.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    // Members are injected before the instance is returned, so get never hands out an uninjected
    // parser.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }
}
