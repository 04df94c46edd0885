/*
 * Dagger binding that supplies OperationManager through its constructor. attach resolves the
 * BackgroundExecutor binding, and getDependencies lists it as a dependency of get. get passes the
 * executor into the constructor, which the manager needs before it can start its first ID request.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OperationManager>} implementation which contains the code
 * for both getting values using the injector and injecting values.
 */
public final class OperationManager$$InjectAdapter
		extends Binding<OperationManager>
		implements Provider<OperationManager> {
	
	private Binding<BackgroundExecutor> executor;

	public OperationManager$$InjectAdapter() {
		super("com.adobe.symp15.library.operation.OperationManager",
				"members/com.adobe.symp15.library.operation.OperationManager",
				true,
				OperationManager.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		executor = (Binding<BackgroundExecutor>) linker
				.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor",
						OperationManager.class);
	}

	@Override
	public void getDependencies(
			Set<Binding<?>> bindings,
			Set<Binding<?>> dependencies) {
		// The executor is added to the first set, the one used by get, because it is a constructor
		// argument and not an injected field.
		bindings.add(executor);
	}

	@Override
	public OperationManager get() {
		// Each call builds a new manager. The binding's singleton flag is what keeps it to one
		// instance.
		return new OperationManager(executor.get());
	}
}
