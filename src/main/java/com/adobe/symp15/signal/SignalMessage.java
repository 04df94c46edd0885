/*
 * Pairs a dispatched value with the object that sent it; both are fixed at construction.
 */
package com.adobe.symp15.signal;

public class SignalMessage<T> {
	private T _data;
	private Object _sender;

	public SignalMessage(T data, Object sender) {
		_data = data;
		_sender = sender;
	}

	public T getData() {
		return _data;
	}

	public Object getSender() {
		return _sender;
	}
}
