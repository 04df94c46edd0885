/*
 * Supplies the injected SignalFactory to a CustomVideoControls instance. attach looks up the
 * binding through the linker, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its value into the field, so attach must run before injectMembers.
 */
package com.adobe.symp15.content.overlays;

import com.adobe.symp15.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger adapter for {@link CustomVideoControls}.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;

	public CustomVideoControls$$InjectAdapter() {
		// A null provide key means this binding can only inject members and cannot construct the
		// class.
		super(null, "members/com.adobe.symp15.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", CustomVideoControls.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_signalFactory);
	}

	@Override
	public void injectMembers(CustomVideoControls object) {
		// Writes the package-private field directly, which requires this adapter to sit in the
		// same package.
		object._signalFactory = _signalFactory.get();
	}
}
