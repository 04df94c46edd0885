package com.adobe.symp15.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing in and out through LibraryModel, as the companion-app SDK's global actions do, against
 * the stub server's sign-in stand-in, whose users.txt entitles reader@example.com (password
 * "reader") to the paid sample folio.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	private StubServer _server;
	private LibraryModel _model;

	@Before
	public void startServer() throws Exception
	{
		_server = TestHost.startStubServer();
		_model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
	}

	@After
	public void stopServer() throws Exception
	{
		_server.stop();
		TestHost.forgetFolios();
	}

	@Test
	public void aWrongPasswordIsRefusedAndAGoodOneEntitlesTheUserUntilSignOut() throws Exception
	{
		// The library screen is in front (the app watches the network while it is) and refreshes the
		// library as it comes up.
		Robolectric.buildActivity(LibraryActivity.class).setup();
		// Waits for the paid folio to arrive and for the startup refresh to end, so sign-in does
		// not overlap it.
		TestHost.idleUntil(() -> _model.getFolios().containsKey("sample-paid") && _model.getCurrentStateChangingOperation() == null);
		Folio paid = _model.getFolios().get("sample-paid");
		// Before any sign-in the paid folio has an empty entitlement type.
		assertEquals("", paid.getEntitlementType());

		SignIn refused = _model.signIn("reader@example.com", "not-the-password");
		finish(refused);
		assertEquals(OperationState.FAILED, refused.getState());
		assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, ((EntitlementException)refused.getThrowable()).getErrorCode());
		assertFalse(_model.isSignedIn());
		// A refused sign-in leaves the entitlement untouched.
		assertEquals("", paid.getEntitlementType());

		SignIn signIn = _model.signIn("reader@example.com", "reader");
		finish(signIn);
		assertEquals(OperationState.COMPLETED, signIn.getState());
		assertTrue(_model.isSignedIn());
		// The stub's sign-in entitles the user with this type.
		assertEquals("integrator", paid.getEntitlementType());

		SignOut signOut = _model.signOut();
		finish(signOut);
		assertEquals(OperationState.COMPLETED, signOut.getState());
		assertFalse(_model.isSignedIn());
		// Signing out brings the entitlement back to empty.
		assertEquals("", paid.getEntitlementType());
	}

	/** Waits until the model's state-changing operation has ended. */
	private void finish(Operation<?> operation) throws Exception
	{
		// Done alone is not enough: the model may still be applying the result until it releases
		// the operation.
		TestHost.idleUntil(() -> operation.isDone() && _model.getCurrentStateChangingOperation() == null);
	}
}
