package com.adobe.symp15.auth;

import com.adobe.symp15.R;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;

import java.util.List;

/**
 * A simple auth-marshaling class. This object is instantiated by the presented
 * AuthenticationFragment. From then on, it listens for authentication signals
 * and either starts the AuthenticationFragment progress dialog or finishes it,
 * as needed.
 */
public class AuthenticationHandler
{
	private final AuthenticationFragment _authFragment;
	private final LibraryModel _libraryModel;
	private final ISignInHandler _signInHandler;

	/**
	 * Construct a new auth handler. It doesn't listen for anything until it's
	 * attached, and doesn't start authenticating until told to via its
	 * handleAuthentication method.
	 * 
	 * @param authFragment
	 *            the AuthenticationFragment this object is working for
	 * @param libraryModel
	 *            the library model whose sign-in operation is observed
	 * @param signInHandler
	 *            the handler that performs the actual sign-in
	 */
	protected AuthenticationHandler(final AuthenticationFragment authFragment, final LibraryModel libraryModel, final ISignInHandler signInHandler)
	{
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

		// The fragment is required. A null library model or sign-in handler is not checked here.
		if (authFragment == null)
		{
			throw new IllegalArgumentException("AuthenticationHandler must be created " + "with a non-null AuthenticationFragment");
		}

		_authFragment = authFragment;
		_libraryModel = libraryModel;
		_signInHandler = signInHandler;
	}

	/**
	 * How the AuthenticationFragment kicks off the authentication process. First
	 * this method clears any errors in the AuthenticationFragment. Then it
	 * checks whether a network is available - if not, it leaves the
	 * Authentication Fragment with an error message and returns. If there is
	 * network, it validates whether the auth ID is filled - if not, it displays
	 * an error to that effect and returns. Then it validates whether the
	 * password is filled - likewise with error handling.
	 * <p>
	 * If the auth ID and password are now valid, then it shows the progress
	 * dialog and asks the sign-in handler to start authenticating with the entered
	 * credentials.
	 */
	public void handleAuthentication()
	{
		_authFragment.clearError();

		// Short-circuit order matters: offline stops before field checks, and only the first
		// failing field shows its error.
		if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput())
		{
			_authFragment.showProgressDialog();

			// Attach the handler right before the sign-in call so the new
			// sign-in operation and its completion are not missed.
			attach();

			_signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
		}
	}

	public void attach()
	{
		// When the current operation changes to a SignIn, the change handler subscribes to its
		// completion.
		_libraryModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
	}

	public void detach()
	{
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");

		_libraryModel.getChangedSignal().remove(_changeHandler);
		final Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
		// Only the current operation is unsubscribed. A SignIn that has already been replaced
		// keeps its once-only handler until it fires.
		if (currentStateChangingOperation instanceof SignIn)
		{
			((SignIn) currentStateChangingOperation).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}

	/**
	 * This method is the callback that happens when authentication succeeds or
	 * fails. If it succeeds, the AuthenticationFragment is dismissed. If it
	 * fails, the AuthenticationFragment shows an error message to the user.
	 */
	public void respondToAuthentication(final Throwable throwable)
	{
		// The progress dialog is dismissed first, which also detaches. The detach at the end
		// repeats this and does no harm.
		_authFragment.dismissDialog();

		if (_libraryModel.isSignedIn())
		{
			// success! Dismiss the AuthenticationFragment
			_authFragment.dismiss();
		}
		else
		{
			// something in the auth process went wrong that the user should retry
			if (throwable instanceof ViewerException && ((ViewerException) throwable).temporary)
			{
				_authFragment.showTransientError(_authFragment.getResources().getString(R.string.SignIn_FailTemporary));
			}
			else
			{
				_authFragment.showTransientError(_authFragment.getResources().getString(R.string.SignIn_Failure));
			}
		}

		detach();
	}

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(final List<PropertyChange<LibraryModel>> payload)
		{
			for (final PropertyChange<LibraryModel> propertyChange : payload)
			{
				if (propertyChange.getPropertyName().equals("currentStateChangingOperation"))
				{
					Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();

					if (currentStateChangingOperation instanceof SignIn)
					{
						((SignIn) currentStateChangingOperation).getWorkDoneSignal().addOnce(_signInDoneHandler);
					}
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(final Operation<Void> completedOperation)
		{
			final Throwable throwable = completedOperation.getThrowable();
			// Completion may be signalled off the UI thread, so the UI update is marshalled onto
			// it. getActivity is null if the fragment has been detached.
			_authFragment.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					respondToAuthentication(throwable);
				}
			});
		}
	};

}
