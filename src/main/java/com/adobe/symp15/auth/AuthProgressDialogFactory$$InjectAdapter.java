/*
 * Supplies AuthProgressDialogFactory instances to the Dagger object graph. The factory has no
 * injected fields, so get only calls its no-argument constructor and there is nothing to link.
 */
package com.adobe.symp15.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link AuthProgressDialogFactory}.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory>
{
	@SuppressWarnings("deprecation")
	public AuthProgressDialogFactory$$InjectAdapter()
	{
		// The true flag marks the binding as a singleton, matching the class's @Singleton
		// annotation.
		super("com.adobe.symp15.auth.AuthProgressDialogFactory", "members/com.adobe.symp15.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
	}

	@Override
	public AuthProgressDialogFactory get()
	{
		final AuthProgressDialogFactory authProgressDialogFactory = new AuthProgressDialogFactory();
		return authProgressDialogFactory;
	}

}
