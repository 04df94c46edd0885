/*
 * A signal payload that keeps the previous value alongside the new one, which the superclass
 * stores as its data.
 */
package com.adobe.symp15.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {
	private T _oldValue;

	public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		super(newValue, sender);
		_oldValue = oldValue;
	}

	public T getNewValue() {
		return getData();
	}

	public T getOldValue() {
		return _oldValue;
	}
}
