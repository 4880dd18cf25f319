/*
 * A signal payload for a value change: the new value is the base message's data, and the old value
 * is kept alongside it.
 */
package pl.welnelix.gdynia.android.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

	public ChangeSignalMessage(T oldValue, T newValue, Object dispatcher) {
		super(newValue, dispatcher);
		_oldValue = oldValue;
	}

	public T getNewValue() {
		return getData();
	}

	public T getOldValue() {
		return _oldValue;
	}

	private T _oldValue;

}
