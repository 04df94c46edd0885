/*
 * Serializes and tracks sign-in operations for IPC through the inherited operation shim; its query
 * always fails, so the aggregate operation query gets nothing from it.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.library.operation.SignIn;

public class SignInShim extends OperationShim<SignIn> {

	public static String getName() {
		return "SignIn";
	}
	
	public SignInShim(ViewerSdkService.SdkBinder binder) {
		super(binder);
	}
	
	@Override
	public Bundle query(Bundle params) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		
		return bundle;
	}
}
