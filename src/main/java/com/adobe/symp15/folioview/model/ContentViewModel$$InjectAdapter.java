/*
 * Injects the SignalFactory field of a ContentViewModel. attach resolves the binding through the
 * linker, getDependencies reports it as a members-injection dependency, and injectMembers assigns
 * the resolved instance, so attach must run before injectMembers.
 */
package com.adobe.symp15.folioview.model;

import com.adobe.symp15.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link ContentViewModel}.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key and false singleton flag mean this binding only injects members and
    // never constructs a ContentViewModel itself.
    super(null, "members/com.adobe.symp15.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", ContentViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
