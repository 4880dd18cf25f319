/*
 * Exposes only read access to a list plus its add, remove and reorder signals, each carrying the
 * affected items as a List. SignalingArrayList implements it.
 */
package pl.welnelix.gdynia.android.signal.collection;

import java.util.List;

import pl.welnelix.gdynia.android.signal.Signal;

public interface SignalingList<E> extends Iterable<E> {

	public abstract E get(int index);

	public abstract int size();

	public abstract Signal<List<E>> getAddSignal();

	public abstract Signal<List<E>> getRemoveSignal();
	
	public abstract Signal<List<E>> getReorderSignal();

	public abstract <T> T[] toArray(T[] contents);

}
