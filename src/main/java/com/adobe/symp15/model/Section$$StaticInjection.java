/*
 * Fills Section's static persistence manager from the Dagger graph. attach asks the linker for the
 * PersistenceManager binding by its key, and inject, which needs attach to have run first, copies
 * that binding's value into the static field.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.adobe.symp15.persistence.PersistenceManager", Section.class);
  }

  @Override public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }
}
