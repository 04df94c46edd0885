/*
 * Contract for signing in with a username and password, yielding a SignIn.
 */
package com.adobe.symp15.auth;

import com.adobe.symp15.library.operation.SignIn;

public interface ISignInHandler {
	SignIn signIn(String username, String password);
}
