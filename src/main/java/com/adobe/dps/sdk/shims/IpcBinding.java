/*
 * Pairs an object with a remote listener; the constructor calls bind() at once, before any
 * subclass field initializers have run.
 */
package com.adobe.dps.sdk.shims;

import com.adobe.dps.sdk.IBindingListener;

public abstract class IpcBinding<T> {
	
	protected final IBindingListener _listener;
	protected final T _object;
	
	public IpcBinding(T object, IBindingListener listener) {
		_object = object;
		_listener = listener;
		
		bind();
	}
	
	public abstract void bind();
	public abstract void unbind();
	
}
