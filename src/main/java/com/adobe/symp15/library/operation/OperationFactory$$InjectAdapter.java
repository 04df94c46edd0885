/*
 * Dagger binding that creates OperationFactory instances and fills in their ObjectGraph field.
 * attach asks the linker for the ObjectGraph binding, and getDependencies reports it as a
 * members-injection dependency. get builds the factory with its no-argument constructor and then
 * calls injectMembers. attach must therefore run before get or injectMembers, or the graph binding
 * is still null.
 */
package com.adobe.symp15.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OperationFactory>} implementation which contains the code
 * for both getting values using the injector and injecting values.
 */
public final class OperationFactory$$InjectAdapter
		extends Binding<OperationFactory>
		implements MembersInjector<OperationFactory>, Provider<OperationFactory> {

	private Binding<ObjectGraph> _applicationGraph;

	public OperationFactory$$InjectAdapter() {
		// The true flag makes this a singleton binding, in line with the class's @Singleton
		// annotation; the first two keys name the provide and members forms of the type.
		super("com.adobe.symp15.library.operation.OperationFactory",
				"members/com.adobe.symp15.library.operation.OperationFactory",
				true,
				OperationFactory.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_applicationGraph = (Binding<ObjectGraph>) linker
				.requestBinding("dagger.ObjectGraph", OperationFactory.class);
	}

	@Override
	public void getDependencies(
			Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// The graph goes in the members-injection set because it reaches the factory through a
		// field, not through the constructor.
		injectMembersBindings.add(_applicationGraph);
	}

	@Override
	public OperationFactory get() {
		final OperationFactory result = new OperationFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(OperationFactory object) {
		object._applicationGraph = _applicationGraph.get();
	}
}
