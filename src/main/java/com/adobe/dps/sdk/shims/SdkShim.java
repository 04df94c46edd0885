/*
 * The contract the binder calls on every shim; each call answers with a Bundle, which the shims
 * here mark with SUCCESS.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.IBindingListener;

public interface SdkShim<T> {
	Bundle query(Bundle params);
	Bundle bind(String ipcId, IBindingListener listener);
	Bundle unbind(String ipcId, IBindingListener listener);
	Bundle action(String ipcId, String name, Bundle params);
	Bundle objectToBundle(T object);
}
