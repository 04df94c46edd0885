/*
 * Dagger binding that constructs LocalSettingsReader from an Android Context. attach asks the
 * linker for the Context binding, and getDependencies reports it as a get-time dependency. get
 * then passes its value to the constructor, so attach has to run before get.
 */
package com.adobe.symp15.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding{@literal <}LocalSettingsReader{@literal >}; used to construct instances for injection.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // Marked as a singleton, matching @Singleton on LocalSettingsReader.
    super("com.adobe.symp15.configuration.LocalSettingsReader", "members/com.adobe.symp15.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }
}
