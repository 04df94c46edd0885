/*
 * Singleton that builds AuthenticationHandler objects, passing along the injected LibraryModel so
 * callers such as the sign-in fragment need only supply themselves and a sign-in callback.
 */
package com.adobe.symp15.auth;

import com.adobe.symp15.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating instances of {@link AuthenticationHandler}.
 */
@Singleton
public class AuthenticationHandlerFactory
{

	@Inject
	LibraryModel _libraryModel;

	@Inject
	public AuthenticationHandlerFactory()
	{
		// injected only
	}

	public AuthenticationHandler createAuthenticationHandler(final AuthenticationFragment authFragment, final ISignInHandler signInHandler)
	{
		return new AuthenticationHandler(authFragment, _libraryModel, signInHandler);
	}

}
