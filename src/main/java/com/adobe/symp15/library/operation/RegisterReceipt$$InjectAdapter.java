/*
 * Dagger binding that only injects the members of an existing RegisterReceipt and cannot create
 * one. attach resolves the EntitlementService binding and the members binding of the Operation
 * superclass. injectMembers sets the service field first and then lets the superclass binding fill
 * the inherited fields, so one call to it fully injects the object.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RegisterReceipt>} implementation which contains the code
 * for both getting values using the injector and injecting values.
 */
public final class RegisterReceipt$$InjectAdapter
		extends Binding<RegisterReceipt>
		implements MembersInjector<RegisterReceipt> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<Operation> supertype;

	public RegisterReceipt$$InjectAdapter() {
		// The provide key is null and the singleton flag is false, so this binding cannot
		// construct a RegisterReceipt; the factory builds it with its protected constructor.
		super(null,
				"members/com.adobe.symp15.library.operation.RegisterReceipt",
				false,
				RegisterReceipt.class);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>) linker
				.requestBinding("com.adobe.symp15.entitlement.EntitlementService",
						RegisterReceipt.class);
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.adobe.symp15.library.operation.Operation",
				RegisterReceipt.class,
				false,
				true);
	}

	@Override
	public void getDependencies(
			Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		// Both bindings are members-injection dependencies, so both are linked before
		// injectMembers runs.
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(RegisterReceipt object) {
		object._entitlementService = _entitlementService.get();
		
		// Delegating to the superclass binding injects the fields declared on Operation, which
		// this adapter does not set itself.
		supertype.injectMembers(object);
	}
}
