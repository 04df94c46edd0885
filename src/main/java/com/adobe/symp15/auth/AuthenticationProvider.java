package com.adobe.symp15.auth;

import com.adobe.symp15.signal.Signal;

/**
 * Contract for a sign-in back end. authenticate may throw; callers must treat an exception as a
 * failure distinct from a false result.
 */
public interface AuthenticationProvider
{
	/**
	 * Authenticate with the provider specified by the spId as the specified user.
	 * 
	 * @param username
	 *            username of the user to authenticate against the provider
	 * @param password
	 *            password of the user to authenticate against the provider
	 * @param spId
	 *            service provider id to check user authorization against.
	 * @return true if authentication is successful, otherwise false.
	 */
	public boolean authenticate(final String username, final String password, final String spId) throws Exception;

	/**
	 * Check if the user is authenticated against the provider.
	 * 
	 * @return true if user authenticated, otherwise false.
	 */
	public boolean isAuthenticated();

	/**
	 * Logout the user from the provider.
	 */
	public void logout();

	/**
	 * Provides access to a signal dispatched when authentication changes. The Boolean parameter represents whether the user has since authenticated or logged out.
	 * 
	 * @return the authentication changed signal of this provider
	 */
	public Signal<Boolean> getAuthenticationChangedSignal();

}
