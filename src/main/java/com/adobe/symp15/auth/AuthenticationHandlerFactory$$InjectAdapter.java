/*
 * Provides the singleton AuthenticationHandlerFactory to Dagger. attach resolves the LibraryModel
 * binding, and getDependencies reports it as a members dependency. get then constructs the factory
 * and sets its _libraryModel field through injectMembers. attach has to run first, or that lookup
 * hits a null binding.
 */
package com.adobe.symp15.auth;

import com.adobe.symp15.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link AuthenticationHandlerFactory}.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements Provider<AuthenticationHandlerFactory>, MembersInjector<AuthenticationHandlerFactory>
{
	private Binding<LibraryModel> _libraryModel;

	public AuthenticationHandlerFactory$$InjectAdapter()
	{
		// true marks the binding as a singleton, in line with the class's @Singleton annotation.
		super("com.adobe.symp15.auth.AuthenticationHandlerFactory", "members/com.adobe.symp15.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker)
	{
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", AuthenticationHandlerFactory.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> mappedBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_libraryModel);
	}

	@Override
	public AuthenticationHandlerFactory get()
	{
		final AuthenticationHandlerFactory authenticationHandlerFactory = new AuthenticationHandlerFactory();
		injectMembers(authenticationHandlerFactory);
		return authenticationHandlerFactory;
	}

	@Override
	public void injectMembers(final AuthenticationHandlerFactory object)
	{
		// The model is set after construction, so it is still null inside the factory's
		// constructor.
		object._libraryModel = this._libraryModel.get();
	}

}
