package com.adobe.symp15.signal;

/**
 * A generic concept of an event dispatcher.
 */
public interface Signal<T> {

	/**
	 * Implemented by any object interested on reacting in some way to the events dispatched by this signal. Signal
	 * handlers will be associated with a signal and automatically dispatched when a signal is dispatched.
	 */
	public interface Handler<T> {
		/**
		 * Called once per dispatch with the data passed to that dispatch.
		 */
		void onDispatch(T data);
	}

	/**
	 * Register an object as a handler for this signal. The onDispatch(T) method of the object provided will be invoked
	 * when this signal is dispatched.
	 *
	 * @param handler
	 *            The object to be notified when this signal is dispatched.
	 */
	void add(Signal.Handler<T> handler);

	/**
	 * Register an object as a handler for a single dispatch of this signal. The onDispatch(T) method of the object
	 * provided will be invoked when this signal is dispatched.
	 *
	 * @param handler
	 *            The object to be notified when this signal is dispatched.
	 */
	void addOnce(Signal.Handler<T> handler);

	/**
	 * Remove an object from registration on this signal.
	 *
	 * @param handler
	 *            The object to be removed from dispatches of this signal.
	 */
	void remove(Signal.Handler<T> handler);

	/**
	 * Remove all registered objects from dispatches of this signal.
	 */
	void removeAll();
}
