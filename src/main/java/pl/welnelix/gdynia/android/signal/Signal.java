/*
 * The listener registry contract. SignalImpl keeps add handlers registered and drops addOnce
 * handlers after their first dispatch.
 */
package pl.welnelix.gdynia.android.signal;

public interface Signal<T> {

	public interface Handler<T> {
		public void onDispatch(T data);
	}

	public void add(Handler<T> listener);
	public void addOnce(Handler<T> listener);
	public void remove(Handler<T> listener);
	public void removeAll();

}
