/*
 * Drives the sign-in dialog from the library screen: a click on the link's span opens
 * AuthenticationFragment, and the dialog's button is then clicked with a blank user, a wrong
 * password and the right one against the stub server. The library model's operation and the
 * dialog's message change asynchronously, so each step waits with TestHost.idleUntil. The same
 * fragment, fields and message view serve all three attempts, so the steps must run in this order.
 */
package com.adobe.symp15.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.library.model.LibraryModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Signing in from the library's sign-in link through the sign-in dialog, against the stub
 * server's users (signing out and the entitlements that follow: library.operation.SignInTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInDialogTest {

  @Rule
  public final TestHost _host = new TestHost();

  @Test
  public void theDialogRefusesAnEmptyFieldAndAWrongPasswordThenSignsInTheServersUser() throws Exception {
    LibraryActivity activity = TestHost.startLibrary();
    final LibraryModel libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
    // Waits for the library's start-up operation to finish, so the null check after the blank
    // click can only reflect the dialog's refusal.
    TestHost.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return libraryModel.getCurrentStateChangingOperation() == null;
      }
    });

    // The library's sign-in link opens the dialog.
    TextView signInLink = (TextView) activity.findViewById(R.id.signInText);
    Spanned link = (Spanned) signInLink.getText();
    // Calls the first ClickableSpan directly instead of sending a touch. The link text must be a
    // Spanned, or the cast fails.
    link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(signInLink);
    final AuthenticationFragment fragment = (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
    assertNotNull(fragment);
    Dialog dialog = fragment.getDialog();
    final TextView message = (TextView) dialog.findViewById(R.id.SignInFragment_xxxResultsDisplay);
    EditText user = (EditText) dialog.findViewById(R.id.SignInFragment_LoginEntry);
    EditText password = (EditText) dialog.findViewById(R.id.SignInFragment_PasswordEntry);
    View signIn = dialog.findViewById(R.id.SignInFragment_SignInButton);

    // Nothing entered: the user name is asked for, and no sign-in starts.
    signIn.performClick();
    assertEquals(activity.getString(R.string.SignIn_BlankUsername), message.getText().toString());
    assertNull(libraryModel.getCurrentStateChangingOperation());

    // The stub server's user (stubs/server-data/users.txt) with a wrong password: refused.
    user.setText("reader@example.com");
    password.setText("not-the-password");
    // Runs pending main-looper work after the edits; the assertion then requires the
    // blank-username message to be cleared before the next attempt.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", message.getText().toString());
    signIn.performClick();
    final String failure = activity.getString(R.string.SignIn_Failure);
    TestHost.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return failure.equals(message.getText().toString());
      }
    });
    // A wrong password leaves the user signed out and the dialog still attached, so the same
    // fields can be tried again.
    assertFalse(libraryModel.isSignedIn());
    assertTrue(fragment.isAdded());

    // With the right one the dialog closes signed in.
    password.setText("reader");
    signIn.performClick();
    TestHost.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Success needs both at once: the model signed in and the fragment no longer added.
        return libraryModel.isSignedIn() && !fragment.isAdded();
      }
    });
  }
}
