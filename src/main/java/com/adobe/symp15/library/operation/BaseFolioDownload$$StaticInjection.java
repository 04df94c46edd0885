/*
 * Fills the static PersistenceManager field shared by all BaseFolioDownload instances: attach must
 * run first to obtain the binding from the Linker, then inject assigns its instance to the class
 * field.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.symp15.persistence.PersistenceManager", BaseFolioDownload.class);
    }

    @Override
    public void inject() {
        BaseFolioDownload._persistenceManager = _persistenceManager.get();
    }
}
