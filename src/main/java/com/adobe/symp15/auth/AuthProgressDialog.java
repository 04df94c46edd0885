package com.adobe.symp15.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.adobe.symp15.R;

/**
 * Progress dialog shown while a sign-in runs. Cancelling it calls back into the owning
 * AuthenticationFragment, so setAuthFragment must be called before the dialog can be cancelled.
 */
public class AuthProgressDialog extends DialogFragment
{
	private AuthenticationFragment _fragment = null;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		ProgressDialog retv = new ProgressDialog(getActivity());
		retv.setMessage(getResources().getString(R.string.SignIn_Progress));
		retv.setIndeterminate(true);
		// Cancelable so the user can back out of a slow sign-in; onCancel then runs cleanup on the
		// fragment.
		retv.setCancelable(true);
		return retv;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// Cancelling the progress dialog detaches the handler and marks the
		// dialog as no longer showing, so it is not brought back later.
		_fragment.cleanupAfterDialog();
	}

	/**
	 * Must be called again after recreation, since the field is not saved with the fragment state.
	 */
	public void setAuthFragment(final AuthenticationFragment fragment)
	{
		_fragment = fragment;
	}
}
