/*
 * Main library screen: at startup it chooses between the HTML and the native library fragment, it
 * opens the sign-in dialog on request, and it routes sign-in calls. The library fragment is kept
 * under the libraryFragmentTag tag. signIn looks the fragment up by that tag and hands the request
 * to it when it implements ISignInHandler, and to LibraryModel otherwise. The injected services
 * come from the application graph in the constructor, before onCreate runs.
 */
package com.adobe.symp15;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.symp15.auth.AuthProgressDialogFactory;
import com.adobe.symp15.auth.AuthenticationFragment;
import com.adobe.symp15.auth.AuthenticationHandlerFactory;
import com.adobe.symp15.auth.ISignInHandler;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.purchasing.PurchasingActivity;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.AssetUtils;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    AssetUtils _assetUtils;

    public LibraryActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a launch with FLAG_ACTIVITY_NEW_TASK lands in a task where this activity is not the
        // root, the activity closes itself. The early return skips layout and fragment setup for
        // that finishing instance.
        if (!isTaskRoot() && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            return;
        }
        _deviceUtils.setOrientationFromManifestLock(this);

        super.setContentView(R.layout.activity_library);

        // Initialize Library
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment libFragment = fragmentManager.findFragmentByTag("libraryFragmentTag");
        // A fragment found by tag is reused after recreation, so the HTML-or-native choice is made
        // only when no fragment exists yet.
        if (libFragment == null) {
            if (isHTMLLibraryEnabled()) {
            	libFragment = new HtmlLibraryFragment();
            } else {
                libFragment = new NativeLibraryFragment();
            }
        }
        // replace puts the fragment into the container under the tag that signIn later searches
        // for.
        ft.replace(R.id.fragment_container, libFragment, "libraryFragmentTag");
        ft.commit();
    }

    public void showAuthentication() {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment authFragment = fragmentManager.findFragmentByTag("authDialog");

        if (authFragment == null) {
            new AuthenticationFragment().show(getFragmentManager(), "authDialog");
            // Running the pending transaction at once makes the dialog findable by its tag, so a
            // second call made straight afterwards does not show a second dialog.
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean shouldDisableNativeAlert() {
        return isHTMLLibraryEnabled();
    }

    /**
     * True when AssetUtils reports that an HTML library is available. The same value also turns
     * off native alerts through shouldDisableNativeAlert.
     */
    private boolean isHTMLLibraryEnabled() {
        boolean isHtmlLibraryAvailable = _assetUtils.isHtmlLibraryAvailable();
        return isHtmlLibraryAvailable;
    }

    @Override
    public SignIn signIn(final String username, final String password)
    {
        FragmentManager fm = getFragmentManager();
        Fragment libFragment = fm.findFragmentByTag("libraryFragmentTag");
        SignIn operation = null;
        if (libFragment instanceof ISignInHandler)
        {
            operation = ((ISignInHandler) libFragment).signIn(username, password);
        }
        else
        {
            // the library fragment can't sign in itself, so get operation from model
            operation = this._libraryModel.signIn(username, password);
        }

        // addOnce means the handler fires a single time. If the retry also gets null, it registers
        // a new handler on the state-changing operation current at that moment.
        if (operation == null)
        {
            // retry once the current state-changing operation is removed
            this._libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler()
            {
                @Override
                public void onDispatch(Object message)
                {
                    LibraryActivity.this.signIn(username, password);
                }
            });
        }

        // In the waiting case the caller receives null, and the operation from the later retry is
        // not handed back to it.
        return operation;
    }
}
