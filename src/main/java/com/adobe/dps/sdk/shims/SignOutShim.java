/*
 * Serializes and tracks sign-out operations for IPC through the inherited operation shim; its
 * query always fails, so a sign-out is reached through the id that the global signOut action
 * returns.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.library.operation.SignOut;

public class SignOutShim extends OperationShim<SignOut> {

	public static String getName() {
		return "SignOut";
	}
	
	public SignOutShim(ViewerSdkService.SdkBinder binder) {
		super(binder);
	}
	
	@Override
	public Bundle query(Bundle params) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		
		return bundle;
	}
}
