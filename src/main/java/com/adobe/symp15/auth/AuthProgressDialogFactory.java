/*
 * Injected singleton that returns a new AuthProgressDialog on every createAuthProgressDialog call.
 */
package com.adobe.symp15.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory
{
	@Inject
	public AuthProgressDialogFactory()
	{
	}

	public AuthProgressDialog createAuthProgressDialog()
	{
		return new AuthProgressDialog();
	}
}
