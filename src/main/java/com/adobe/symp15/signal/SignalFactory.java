package com.adobe.symp15.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The factory holds no state; each call to createSignal returns a separate, independent signal.
 */
@Singleton
public class SignalFactory {

	@Inject
	public SignalFactory() {
	}

	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}

	/**
	 * An implementation of the Signal event pattern.
	 *
	 * @param <T>
	 *            The type of data to be dispatched from the Signal.
	 *
	 */

	public static class SignalImpl<T> implements Signal<T> {

		/**
		 * Handlers are weak keys, so a handler with no other strong reference can be dropped
		 * without remove being called. The value is true for handlers registered with addOnce.
		 */
		private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

		/**
		 * Create a new signal implementation for the provided T data type.
		 */
		private SignalImpl() {
		}

		@Override
		public void add(Signal.Handler<T> handler) {
			synchronized (this) {
				// Putting false here turns an earlier addOnce registration into a permanent one.
				_listeners.put(handler, false);
			}
		}

		@Override
		public void addOnce(Signal.Handler<T> handler) {
			synchronized (this) {
				_listeners.put(handler, true);
			}
		}

		@Override
		public void remove(Signal.Handler<T> handler) {
			synchronized (this) {
				_listeners.remove(handler);
			}
		}

		@Override
		public void removeAll() {
			synchronized (this) {
				_listeners.clear();
			}
		}

		/**
		 * Dispatch this signal to any registered listeners with the provided data.
		 *
		 * @param data
		 *            The data to be provided to signal handlers.
		 */
		public void dispatch(T data) {
			// Handlers are copied to a list so they can run outside the lock. This means a handler
			// can add or remove handlers without a concurrent modification error, and changes take
			// effect on the next dispatch. Handlers run in no fixed order.
			List<Handler<T>> temp = new ArrayList<Handler<T>>();
			synchronized (this) {
				Iterator<Map.Entry<Handler<T>, Boolean>> listeners = _listeners.entrySet().iterator();
				while (listeners.hasNext()) {
					Map.Entry<Handler<T>, Boolean> entry = listeners.next();
					temp.add(entry.getKey());
					if (entry.getValue()) {
						// One-shot handlers are removed through the iterator while still under the
						// lock, so two dispatches running at once cannot both call the same one.
						listeners.remove();
					}
				}
			}

			// handlers are called outside the lock
			for (Handler<T> l : temp) {
				l.onDispatch(data);
			}
		}

	}
}
