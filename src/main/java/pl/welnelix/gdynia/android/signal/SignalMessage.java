/*
 * Pairs a dispatched value with the object that sent it, for use as a signal payload.
 */
package pl.welnelix.gdynia.android.signal;

public class SignalMessage<T> {

	public SignalMessage(T data, Object dispatcher) {
		_data = data;
		_sender = dispatcher;
	}

	public T getData() {
		return _data;
	}

	public Object getSender() {
		return _sender;
	}

	private T _data;
	private Object _sender;

}
