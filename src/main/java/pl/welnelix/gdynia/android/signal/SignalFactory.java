/*
 * Builds SignalImpl instances from one injected singleton factory. SignalImpl maps each handler to
 * a flag marking it as one-shot. dispatch copies the handlers under the lock, removing the
 * one-shot ones, and then calls the copies outside the lock.
 */
package pl.welnelix.gdynia.android.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

	@Inject
	public SignalFactory() {
	}

	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}

	public static class SignalImpl<T> implements Signal<T> {

		@Override
		public void add(Handler<T> listener) {
			synchronized (this) {
				// Adding a handler that is already registered overwrites its flag, so calling add
				// after addOnce makes that handler permanent.
				_listeners.put(listener, Boolean.FALSE);
			}
		}

		@Override
		public void addOnce(Handler<T> listener) {
			synchronized (this) {
				_listeners.put(listener, Boolean.TRUE);
			}
		}

		@Override
		public void remove(Handler<T> listener) {
			synchronized (this) {
				_listeners.remove(listener);
			}
		}

		@Override
		public void removeAll() {
			synchronized (this) {
				_listeners.clear();
			}
		}

		public void dispatch(T data) {
			List<Handler<T>> listeners = new ArrayList<Handler<T>>();
			synchronized (this) {
				Iterator<Map.Entry<Handler<T>, Boolean>> it = _listeners.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Handler<T>, Boolean> entry = it.next();
					listeners.add(entry.getKey());
					// one-shot listeners are dropped once collected
					if (entry.getValue()) {
						it.remove();
					}
				}
			}
			// Handlers run outside the lock, so they may add or remove handlers without
			// deadlocking. Call order follows the hash map's order, not the order of registration.
			for (Handler<T> handler : listeners) {
				handler.onDispatch(data);
			}
		}

		private SignalImpl() {
		}

		/**
		 * Keys are weak, so a handler referenced only from here can be garbage-collected and
		 * silently stop receiving dispatches. Callers must keep their own reference.
		 */
		private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();
	}
}
