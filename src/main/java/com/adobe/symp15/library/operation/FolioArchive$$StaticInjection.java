/*
 * Fills the static PersistenceManager field of FolioArchive. attach looks up the binding, and
 * inject, which needs attach first, writes the bound value into that field so getDao can build its
 * DAO.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {

	private Binding<PersistenceManager> _persistenceManager;

	@Override public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.adobe.symp15.persistence.PersistenceManager", FolioArchive.class);
	}

	@Override public void inject() {
		FolioArchive._persistenceManager = _persistenceManager.get();
	}
}
