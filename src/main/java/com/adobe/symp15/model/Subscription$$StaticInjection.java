/*
 * Fills Subscription's static persistence manager from the Dagger graph. attach requests the
 * PersistenceManager binding by its key, and inject, which needs attach to have run first, copies
 * that binding's value into the static field.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.adobe.symp15.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
