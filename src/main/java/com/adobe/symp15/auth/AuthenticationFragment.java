package com.adobe.symp15.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationState;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/* 
 * This class presents UI for entering a username/password and authenticating. 
 */
public class AuthenticationFragment extends DialogFragment
{
	/**
	 * These fields are filled in by the injection call in onAttach. They are null before it runs.
	 */
	@Inject
	LibraryModel _libraryModel;
	@Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject
	AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	ExternalIntentHandler _externalIntentHandler;

	/* the inflated sign-in layout */
	private View _view = null;
	/* the error-clearing TextWatchers, keyed by the id of the view they watch */
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
	/* whether we currently have an AuthProgressDialog showing */
	private boolean progressDialogShowing = false;
	/* the AuthenticationHandler that does most of the work for us */
	private AuthenticationHandler _handler = null;

	/* onClickListener for the "Forgot password" link */
	private View.OnClickListener _forgotPasswordListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};

	/* onClickListener for the "Don't have an account?" link */
	private View.OnClickListener _createAccountListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};

	/* OnClickListener for the "Sign In" button */
	private View.OnClickListener _signInButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			_handler.handleAuthentication();
		}
	};

	/* OnEditorActionListener for when the user uses the Done button or Enter key in the soft keyboard */
	private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				_handler.handleAuthentication();
			}

			return false;
		}
	};

	/**
	 * Injection happens here because onAttach runs before onCreateDialog, which uses the factories
	 * and settings.
	 */
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);

		// Inject here so the dependencies are ready before onCreateDialog runs
		((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.SignIn_Title));
		builder.setIcon(R.drawable.triblade_highres);

		// the AuthenticationHandler uses the current activity as the sign-in
		// callback if it is one; otherwise it gets none
		Activity potentialHandler = MainApplication.getCurrentActivity();
		ISignInHandler signInCallback;
		if (potentialHandler instanceof ISignInHandler)
		{
			signInCallback = (ISignInHandler) potentialHandler;
		}
		else
		{
			signInCallback = null;
		}
		// A new handler is created on every dialog creation, including after rotation. The
		// callback may be null, and the handler then calls signIn on it without a check.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInCallback);

		// set up the UI for this layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		_view = inflater.inflate(R.layout.sign_in, null);

		// Listen for the sign-in button click
		Button signInButton = (Button) _view.findViewById(R.id.SignInFragment_SignInButton);
		signInButton.setOnClickListener(_signInButtonClickListener);

		// Listen for the OnEditorActionListener for when the soft keyboard is
		// sending a different action for its button
		EditText passwordEdit = (EditText) _view.findViewById(R.id.SignInFragment_PasswordEntry);
		passwordEdit.setOnEditorActionListener(_doneButtonHandler);

		// Listen for the clicking of the forgot password and create account links.
		connectWebLink(R.id.SignInFragment_ForgotPassword, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
		connectWebLink(R.id.SignInFragment_CreateAccount, "SignInUi/CreateAccountUrl", _createAccountListener);

		// readd any text watchers that were on the view during rotation
		if (savedInstanceState != null)
		{
			restoreTextWatchers(savedInstanceState);
			// A progress dialog that was showing before recreation is only flagged here. It is
			// reconnected in onResume, once the fragment manager has restored it by tag.
			if (savedInstanceState.getBoolean("progressDialogShowing"))
			{
				progressDialogShowing = true;
			}
		}

		builder.setView(_view);
		AlertDialog retv = builder.create();
		// Panning keeps the focused entry field visible above the soft keyboard.
		retv.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		retv.setCanceledOnTouchOutside(true);

		return retv;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// net connection status may have been changed
		validateNetwork();

		// Focus listeners validate a field when the user leaves it, showing the blank-field error
		// early.
		EditText authIdEdit = (EditText) _view.findViewById(R.id.SignInFragment_LoginEntry);
		authIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus)
				{
					validateAuthIdInput();
				}
			}
		});

		EditText passwordEdit = (EditText) _view.findViewById(R.id.SignInFragment_PasswordEntry);
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus)
				{
					validatePasswordInput();
				}
			}
		});

		if (progressDialogShowing)
		{
			// Found by the same tag used in showProgressDialog. It must be re-pointed at this new
			// fragment instance, or cancelling would call the old one.
			AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
			dialog.setAuthFragment(this);
			final Operation stateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
			// A SignIn that has not failed is treated as still running, so the handler re-attaches
			// and waits for completion.
			if (stateChangingOperation instanceof SignIn && stateChangingOperation.getState() != OperationState.FAILED)
			{
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
				_handler.attach();
			}
			else
			{
				// No sign-in is running any more, so nothing else will tear down
				// the progress dialog; do it here and report the result.
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
				dismissDialog();
				_handler.respondToAuthentication(null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves each watcher's error text under the view id as a string key. restoreTextWatcher
		// reads it back with the same key.
		for (int i = 0; i < _viewsWithTextWatchers.size(); ++i)
		{
			final int viewId = _viewsWithTextWatchers.keyAt(i);
			final String textWatcherString = _viewsWithTextWatchers.get(viewId).getErrorText();
			outState.putString(Integer.toString(viewId), textWatcherString);
		}

		if (progressDialogShowing)
		{
			outState.putBoolean("progressDialogShowing", true);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stops listening while paused. onResume re-attaches only if the progress dialog flag is
		// set.
		_handler.detach();
	}

	/**
	 * Get the currently-entered authentication id (like a username). Guaranteed
	 * to not be null.
	 * 
	 * @return the currently-entered authentication id
	 */
	public String getAuthId()
	{
		EditText username = (EditText) _view.findViewById(R.id.SignInFragment_LoginEntry);

		return username.getText().toString();
	}

	/**
	 * Get the currently-entered password. Guaranteed to not be null.
	 * 
	 * @return the currently-entered password
	 */
	public String getPassword()
	{
		EditText password = (EditText) _view.findViewById(R.id.SignInFragment_PasswordEntry);

		return password.getText().toString();
	}

	/**
	 * Set the error message TextView in the UI to the value of the parameter.
	 * Does nothing if the text is already non-empty.
	 * 
	 * @param errorMessage
	 *            the error string to display to the user
	 * @return whether the message was displayed
	 */
	public boolean showError(final String errorMessage)
	{
		boolean retv = false;

		TextView tv = (TextView) _view.findViewById(R.id.SignInFragment_xxxResultsDisplay);
		// Only the first error shown is kept. Later messages are dropped until the display is
		// cleared.
		if (tv.getText() == null || tv.getText().length() < 1)
		{
			tv.setText(errorMessage);
			retv = true;
		}

		return retv;
	}

	/**
	 * Clear the currently-displayed error message, but only if it equals the
	 * given message.
	 * 
	 * @param errorMessage
	 *            the error string expected to be displayed
	 * @return whether the message was cleared
	 */
	public boolean clearError(final String errorMessage)
	{
		boolean retv = false;

		TextView tv = (TextView) _view.findViewById(R.id.SignInFragment_xxxResultsDisplay);
		// Clears only when the shown text is this exact message, so one source cannot wipe
		// another's error.
		if (tv.getText() != null && tv.getText().equals(errorMessage))
		{
			tv.setText("");
			retv = true;
		}

		return retv;
	}

	/**
	 * Clear the currently-displayed error message. Does nothing if the error
	 * message is an empty string.
	 */
	public boolean clearError()
	{
		boolean retv = false;

		TextView tv = (TextView) _view.findViewById(R.id.SignInFragment_xxxResultsDisplay);
		if (tv.getText() != null && tv.getText().length() > 0)
		{
			tv.setText("");
			retv = true;

			// All watchers are useless if we've removed an error. Remove 'em
			for (int i = 0; i < _viewsWithTextWatchers.size(); ++i)
			{
				final int viewId = _viewsWithTextWatchers.keyAt(i);
				removeTextWatcher(viewId, _viewsWithTextWatchers.get(viewId));
			}
		}

		return retv;
	}

	/**
	 * Set the error message TextView in the UI to the value of the parameter.
	 * Also add a ClearingTextWatcher with the same error message to the authId
	 * and password EditText views, so the message goes away when the user starts
	 * typing. Does nothing if the text is already non-empty.
	 * 
	 * @param errorMessage
	 *            the error string to display to the user
	 */
	public void showTransientError(final String errorMessage)
	{
		// Watchers are added only if this message was actually displayed. Otherwise they would
		// clear someone else's error.
		if (showError(errorMessage))
		{
			addClearingTextWatcher(R.id.SignInFragment_LoginEntry, errorMessage);

			addClearingTextWatcher(R.id.SignInFragment_PasswordEntry, errorMessage);
		}
	}

	/**
	 * Set the error message TextView in the UI to the value of the parameter.
	 * Also add a ClearingTextWatcher with the same error message to the view with the given id, so the message goes away when the user starts
	 * typing. Does nothing if the text is already non-empty.
	 * 
	 * @param errorMessage
	 *            the error string to display to the user
	 */
	public void showTransientError(final String errorMessage, final int viewId)
	{
		if (showError(errorMessage))
		{
			addClearingTextWatcher(viewId, errorMessage);
		}
	}

	/**
	 * Clear the currently-displayed error message. Delete the ErrorClearingTextWatcher and remove its reference, to free up the object.
	 */
	public void clearTransientError(final int viewId, final ErrorClearingTextWatcher textWatcher, final String errorMessage)
	{
		if (clearError(errorMessage))
		{
			// The map entry is dropped at once. The listener itself is removed later, through a
			// posted runnable.
			_viewsWithTextWatchers.delete(viewId);

			removeTextWatcher(viewId, textWatcher);
		}
	}

	/**
	 * Validates that an auth ID has been entered, and displays a message if it's
	 * not. Also adds a ClearingTextWatcher to the auth ID EditText (if an error
	 * was found
	 * 
	 * @return whether an auth ID is present
	 */
	public boolean validateAuthIdInput()
	{
		boolean retv = false;

		EditText authIdEditText = (EditText) _view.findViewById(R.id.SignInFragment_LoginEntry);
		String authIdText = authIdEditText.getText().toString();

		// An auth id that is only whitespace counts as entered, since it is not trimmed.
		if (!Strings.isNullOrEmpty(authIdText))
		{
			retv = true;
		}

		if (!retv)
		{
			showTransientError(getResources().getString(R.string.SignIn_BlankUsername), R.id.SignInFragment_LoginEntry);
		}

		return retv;
	}

	/**
	 * Validates that a password has been entered, and displays a message if it's
	 * not. Also adds a ClearingTextWatcher to the password EditText (if an
	 * error was found)
	 * 
	 * @return whether a password is present
	 */
	public boolean validatePasswordInput()
	{
		boolean retv = false;

		String passwordText = getPassword();

		// don't trim the password, as whitespace are valid constituents
		if (passwordText != null && passwordText.length() > 0)
		{
			retv = true;
		}

		if (!retv)
		{
			showTransientError(getResources().getString(R.string.SignIn_BlankPassword), R.id.SignInFragment_PasswordEntry);
		}

		return retv;
	}

	/**
	 * Check for a valid network connection, and display a network error to the
	 * user if the connection is not present.
	 * 
	 * @return whether the network connection is valid
	 */
	public boolean validateNetwork()
	{
		boolean retv = false;
		String errorText = getResources().getString(R.string.SignIn_NetError);

		boolean online = _networkUtils.isOnline();
		if (!online)
		{
			// we don't care whether this method actually put an error message up
			showError(errorText);
		}
		else
		{
			// Only the network error is cleared, so validation errors stay visible.
			clearError(errorText);
			retv = true;
		}

		return retv;
	}

	/**
	 * Display a ProgressDialog that lasts for the duration of the authentication
	 * process.
	 */
	public void showProgressDialog()
	{
		AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
		dialog.setAuthFragment(this);
		dialog.show(getFragmentManager(), "AuthProgressDialog");
		// This flag drives the save and restore of the dialog across rotation.
		progressDialogShowing = true;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
	}

	/**
	 * Dismiss the progress dialog (if it's still displayed), and remove its
	 * reference so it can be collected.
	 */
	public void dismissDialog()
	{
		AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
		if (dialog != null)
		{
			dialog.dismiss();
		}
		else
		{
			DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
		}
		// Runs whether or not a dialog was found, so the handler is always detached and the flag
		// reset.
		cleanupAfterDialog();
	}

	/**
	 * Shared by dismissDialog and by a user cancel of the progress dialog.
	 */
	public void cleanupAfterDialog()
	{
		// detach after dismissing the dialog, or we'll never dismiss the dialog
		_handler.detach();
		progressDialogShowing = false;
	}

	private void restoreTextWatchers(final Bundle savedInstanceState)
	{
		restoreTextWatcher(savedInstanceState, R.id.SignInFragment_LoginEntry);
		restoreTextWatcher(savedInstanceState, R.id.SignInFragment_PasswordEntry);
	}

	private void restoreTextWatcher(final Bundle savedInstanceState, final int viewId)
	{
		final String stringToUse = savedInstanceState.getString(Integer.toString(viewId));
		if (stringToUse != null)
		{
			// Add a watcher so stale errors get knocked out
			addClearingTextWatcher(viewId, stringToUse);
		}
	}

	private void addClearingTextWatcher(final int viewId, final String alertText)
	{
		final EditText editText = (EditText) _view.findViewById(viewId);
		addClearingTextWatcherToView(editText, alertText);
	}

	private void addClearingTextWatcherToView(final EditText editText, final String alertText)
	{
		// The new watcher is attached before the old one is removed. The old one is removed on a
		// later loop pass, so both briefly watch the view.
		ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, editText.getId(), alertText);
		editText.addTextChangedListener(tw);

		// If we have an existing watcher, then remove it
		final ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(editText.getId());
		if (oldTextWatcher != null)
		{
			removeTextWatcher(editText.getId(), oldTextWatcher);
			DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editText.getId(), alertText);
		}

		// Store this watcher
		_viewsWithTextWatchers.put(editText.getId(), tw);
	}

	private void removeTextWatcher(final int viewId, final ErrorClearingTextWatcher textWatcher)
	{
		final EditText foundView = (EditText) _view.findViewById(viewId);
		// Posted instead of removed directly. This may be reached from inside a watcher callback,
		// and changing the listener list during dispatch is avoided.
		foundView.post(new Runnable()
		{
			@Override
			public void run()
			{
				foundView.removeTextChangedListener(textWatcher);
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", viewId, textWatcher.getErrorText());
			}
		});
	}

	/**
	 * Given a set of commonalities that make it easy to use a hyperlink, turn the relevant TextView into a clickable link.
	 */
	private void connectWebLink(final int editTextResourceId, final String urlContentKey, final View.OnClickListener linkListener)
	{
		final TextView textView = (TextView) _view.findViewById(editTextResourceId);

		// Pull down text to see if there is anything there.
		final String uri = _settingsService.getString(urlContentKey);
		// A missing URL, an unparsable URL, or one without a scheme all hide the link. For
		// example, "example.com/help" has no scheme and is hidden.
		if (uri != null)
		{
			URI url = null;
			try
			{
				url = UriUtils.stringToJavaUri(uri);
			}
			catch (URISyntaxException e)
			{
				DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", uri);
			}
			// If we don't have a scheme we're not going to be able to get to this link.
			if (url == null || url.getScheme() == null)
			{
				// cannot find the URL - so hide the link
				textView.setVisibility(View.GONE);
			}
			else
			{
				// text is valid, make the text link-enabled and point to the link
				textView.setOnClickListener(linkListener);
			}
		}
		else
		{
			// No link found - so hide the link
			textView.setVisibility(View.GONE);
		}
	}

}
