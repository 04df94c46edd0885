/*
 * Serves receipt-registration operations through the inherited bind, unbind, action and
 * serializing, but its query never reports any operations.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.library.operation.RegisterReceipt;

public class RegisterReceiptShim extends OperationShim<RegisterReceipt> {

	public static String getName() {
		return "RegisterReceipt";
	}

	public RegisterReceiptShim(ViewerSdkService.SdkBinder binder) {
		super(binder);
	}
	
	@Override
	public Bundle query(Bundle params) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		return bundle;
	}

}
