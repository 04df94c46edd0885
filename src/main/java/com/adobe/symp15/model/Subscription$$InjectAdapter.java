/*
 * Lets Dagger build and fill Subscription objects. attach requests the SignalFactory and
 * LibraryModel bindings, and getDependencies reports both as members-injection dependencies. get
 * constructs a Subscription through its package-private no-argument constructor and then injects
 * both fields. attach must run before get or injectMembers, because both read the bindings it
 * sets.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection details for {@link Subscription}. This code assumes that
 * {@link Subscription} is only ever used in the scope of an injector that contains
 * this binding.
 */
public final class Subscription$$InjectAdapter extends Binding<Subscription>
      implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.adobe.symp15.model.Subscription", "members/com.adobe.symp15.model.Subscription", false, com.adobe.symp15.model.Subscription.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", com.adobe.symp15.model.Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", com.adobe.symp15.model.Subscription.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);

    return result;
  }

  @Override
  public void injectMembers(Subscription object) {
    // Values are written straight into the package-private fields, replacing whatever they held,
    // with no setter and no post-construction call.
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }
}
