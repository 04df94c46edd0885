/*
 * Turns throwables into bundles for operation failure reports and exception updates; every other
 * call answers SUCCESS false.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.IBindingListener;
import com.adobe.symp15.ViewerException;

public class ThrowableShim implements SdkShim<Throwable> {

	public static String getName() {
		return "Throwable";
	}
	
	@Override
	public Bundle query(Bundle params) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		return bundle;
	}

	@Override
	public Bundle bind(String ipcId, IBindingListener listener) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		return bundle;
	}

	@Override
	public Bundle unbind(String ipcId, IBindingListener listener) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		return bundle;
	}

	@Override
	public Bundle action(String ipcId, String name, Bundle params) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", false);
		return bundle;
	}

	@Override
	public Bundle objectToBundle(Throwable throwable) {
		Bundle bundle = null;
		
		if(throwable instanceof ViewerException) {
			bundle = new Bundle();
			bundle.putString("TYPE", throwable.getClass().getSimpleName());
			bundle.putInt("code", ((ViewerException)throwable).getErrorCode().getCode());
			bundle.putString("message", throwable.getMessage());
			bundle.putString("userFacingError", ((ViewerException)throwable).getUserFacingErrorMessage());
		}
		
		return bundle;
	}

}
