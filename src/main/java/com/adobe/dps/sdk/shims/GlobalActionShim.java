/*
 * Carries out named global actions from the SDK binder against the library model, the settings
 * service and the viewer activities. Query, bind and unbind are not supported and each answers
 * SUCCESS false. Each action answers with a Bundle holding a SUCCESS flag. Some actions also add a
 * RESULT bundle, built by the operation shim that the binder returns for that name. The only state
 * kept between calls is a chained handler that retries a blocked sign-in once the blocking
 * operation is removed.
 */
package com.adobe.dps.sdk.shims;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.dps.sdk.IBindingListener;
import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.LibraryUpdate;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.library.operation.SignOut;
import com.adobe.symp15.library.settings.SettingsActivity;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.Version;

public class GlobalActionShim implements SdkShim<Void> {

	private ViewerSdkService.SdkBinder _binder;
	/**
	 * Set only while a blocked sign-in waits to be retried, and cleared when it runs; a second
	 * blocked sign-in replaces it.
	 */
	private Signal.Handler _chainedSignInHandler;
	private LibraryModel _libraryModel;
	private SettingsService _settingsService;
	
	public static String getName() {
		return "Global";
	}
	
	public GlobalActionShim(ViewerSdkService.SdkBinder binder, LibraryModel libraryModel, SettingsService settingsService) {
		_libraryModel = libraryModel;
		_settingsService = settingsService;
		_binder = binder;
	}
	
	@Override
	public Bundle query(Bundle params) {
		
		// This shim is action-only
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		
		return bundle;
	}

	@Override
	public Bundle bind(String ipcId, IBindingListener listener) {
		
		// This shim is action-only
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		
		return bundle;
	}

	@Override
	public Bundle unbind(String ipcId, IBindingListener listener) {

		// This shim is action-only
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		
		return bundle;
	}

	@Override
	public Bundle action(String ipcId, String name, Bundle params) {
		Bundle bundle = new Bundle();
		
		if(name.equals("updateLibrary")) {
			LibraryUpdate update;
			
			// Reuses an update already in progress instead of starting another, so repeated calls
			// get the same operation and, while its entry lives, the same IPC_ID from
			// LibraryUpdateShim.
			if(_libraryModel.getCurrentStateChangingOperation() instanceof LibraryUpdate) {
				update = (LibraryUpdate)_libraryModel.getCurrentStateChangingOperation();
			} else {
				update = _libraryModel.update();
			}
			
			if(update != null) {
				LibraryUpdateShim shim = (LibraryUpdateShim)_binder.getShim(LibraryUpdateShim.getName());
				bundle.putBoolean("SUCCESS", true);
				bundle.putBundle("RESULT", shim.objectToBundle(update));
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
		} else if(name.equals("signIn")) {
			if(!_libraryModel.isSignedIn()) {
				final String username = params.getString("USERNAME");
				final String password = params.getString("PASSWORD");
				
				SignIn signIn = _libraryModel.signIn(username, password);
				
				// Sign-in was blocked; retry once the current operation is removed
				if(signIn == null) {
					// The handler captures the final username and password, drops the result of
					// the retried signIn, and clears the field so it is not held after it runs.
					_chainedSignInHandler = new Signal.Handler() {
						public void onDispatch(Object value) {							
							_libraryModel.signIn(username, password);
							_chainedSignInHandler = null;
						}
					};
					// addOnce limits the retry to the first removal of the blocking operation.
					_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(_chainedSignInHandler);
				}
				
				// SUCCESS is true even when the sign-in was queued; RESULT is then left out.
				SignInShim shim = (SignInShim)_binder.getShim(SignInShim.getName());
				bundle.putBoolean("SUCCESS", true);
				if(signIn != null) bundle.putBundle("RESULT", shim.objectToBundle(signIn));
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
		} else if(name.equals("signOut")) {
			if(_libraryModel.isSignedIn()) {
				// The SignOut result goes through SignOutShim, which gives the caller an IPC_ID it
				// can bind to for state updates.
				SignOut signOut = _libraryModel.signOut();
				SignOutShim shim = (SignOutShim)_binder.getShim(SignOutShim.getName());
				bundle.putBoolean("SUCCESS", true);
				bundle.putBundle("RESULT", shim.objectToBundle(signOut));
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
		} else if(name.equals("isAuthenticated")) {
			// The signed-in state is reported in SUCCESS itself, with no RESULT.
			bundle.putBoolean("SUCCESS", _libraryModel.isSignedIn());
		} else if (name.equals("openFolio")) {
			Folio folio = null;
			// params is a folio in bundle form, decoded by FolioShim; the activity starts only if
			// that yields a folio whose isViewable() is true.
			if(params != null) {
				FolioShim shim = (FolioShim)_binder.getShim(FolioShim.getName());
				folio = shim.bundleToObject(params);
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
			if(folio != null && folio.isViewable()) {
				Intent i = new Intent(_binder.getService(), FolioActivity.class);
				i.putExtra("folioId", folio.getId());
				// Android needs NEW_TASK to start an activity from a non-activity context.
				// CLEAR_TASK works only together with NEW_TASK, and it finishes the activities
				// already in that task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				_binder.getService().startActivity(i);
				bundle.putBoolean("SUCCESS", true);
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
		} else if (name.equals("settingService")) {
			String settingsServicePropertyName = params.getString("settingServiceProperties");
			// The property name picks a sign-in UI URL, and RESULT uses that same name as its key.
			// For example, "CreateAccountUrl" reads "SignInUi/CreateAccountUrl" and returns it
			// under "CreateAccountUrl". Any other name fails.
			if (settingsServicePropertyName.equals("ForgotPasswordUrl")) {
				Bundle settingsBundle = new Bundle();
				settingsBundle.putString("ForgotPasswordUrl", _settingsService.getString("SignInUi/ForgotPasswordUrl"));
				bundle.putBundle("RESULT", settingsBundle);
				bundle.putBoolean("SUCCESS", true);
			} else if (settingsServicePropertyName.equals("CreateAccountUrl")) {
				Bundle settingsBundle = new Bundle();
				settingsBundle.putString("CreateAccountUrl", _settingsService.getString("SignInUi/CreateAccountUrl"));
				bundle.putBundle("RESULT", settingsBundle);
				bundle.putBoolean("SUCCESS", true);
			} else {
				bundle.putBoolean("SUCCESS", false);
			}
		} else if (name.equals("displaySettingsDialog")) {
			Intent i = new Intent(_binder.getService(), SettingsActivity.class);
			// the ClearTask flag clears any existing task before the settings activity starts
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			_binder.getService().startActivity(i);
			bundle.putBoolean("SUCCESS", true);
		} else if (name.equals("getViewerVersion")) {
			Bundle versionBundle = new Bundle();
			Version version = MainApplication.VIEWER_VERSION;
			// The static viewer version is split into three ints, so 1.2.3 gives major 1, minor 2,
			// revision 3.
			versionBundle.putInt("major", version.getMajor());
			versionBundle.putInt("minor", version.getMinor());
			versionBundle.putInt("revision", version.getRevision());
			bundle.putBundle("RESULT", versionBundle);
			bundle.putBoolean("SUCCESS", true);
		} else {
			bundle.putBoolean("SUCCESS", false);
		}
		
		return bundle;
	}

	@Override
	public Bundle objectToBundle(Void object) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		return bundle;
	}

}
