package com.adobe.symp15.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection details for {@link Section}. This code assumes that
 * {@link Section} is only ever used in the scope of an injector that contains
 * this binding.
 */
public final class Section$$InjectAdapter extends Binding<Section>
      implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    // Section has only a member binding, not a constructor binding, and it is not a singleton.
    super("com.adobe.symp15.model.Section", "members/com.adobe.symp15.model.Section", false, com.adobe.symp15.model.Section.class);
  }

  @Override
  public void attach(Linker linker) {
    // Section declares no injected instance fields of its own, so member injection is delegated
    // entirely to ContentImpl.
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.adobe.symp15.model.ContentImpl", com.adobe.symp15.model.Section.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public Section get() {
    // Uses the package-private no-arg constructor, then injects the inherited members.
    Section result = new Section();
    injectMembers(result);

    return result;
  }

  @Override
  public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }
}
