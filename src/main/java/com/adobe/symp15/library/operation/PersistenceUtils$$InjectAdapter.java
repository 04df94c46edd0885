package com.adobe.symp15.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<PersistenceUtils>} implementation which contains the code
 * for both getting values using the injector and injecting values.
 */
public final class PersistenceUtils$$InjectAdapter
		extends Binding<PersistenceUtils>
		implements Provider<PersistenceUtils> {

	/**
	 * There are no injected fields, so get just calls the constructor. The true flag makes this a
	 * singleton per graph.
	 */
	public PersistenceUtils$$InjectAdapter() {
		super("com.adobe.symp15.library.operation.PersistenceUtils",
				"members/com.adobe.symp15.library.operation.PersistenceUtils",
				true,
				PersistenceUtils.class);
	}

	@Override
	public PersistenceUtils get() {
		return new PersistenceUtils();
	}
}
