/*
 * An ArrayList that reports changes through signals. Each add or remove override first performs
 * the ArrayList change, then dispatches a new list of the affected items. The signal factory is a
 * static injected field: it must be set before any instance is constructed, or the constructor
 * throws NullPointerException.
 */
package pl.welnelix.gdynia.android.signal.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

	private static final long serialVersionUID = 4281171889657403472L;

	@Inject 
	static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<E>> _addSignal;
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

	public SignalingArrayList() {
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
		_reorderSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean add(E object) {
		final boolean isAdded = super.add(object);
		if (isAdded) {
			// Each dispatch gets a fresh list, so listeners can keep or modify it without touching
			// this list.
			List<E> addedItems = new ArrayList<E>();
			addedItems.add(object);
			_addSignal.dispatch(addedItems);
		}
		return isAdded;
	}

	@Override
	public void add(int i, E object) {
		super.add(i, object);
		List<E> addedItems = new ArrayList<E>();
		addedItems.add(object);
		_addSignal.dispatch(addedItems);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		final boolean isAdded = super.addAll(collection);
		if (isAdded) {
			// An empty collection makes super.addAll return false, so no signal fires. Otherwise
			// the signal lists the items in the collection's iteration order.
			_addSignal.dispatch(new ArrayList<E>(collection));
		}
		return isAdded;
	}

	@Override
	public boolean addAll(int i, Collection<? extends E> collection) {
		final boolean isAdded = super.addAll(i, collection);
		if (isAdded) {
			_addSignal.dispatch(new ArrayList<E>(collection));
		}
		return isAdded;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void clear() {
		if (!isEmpty()) {
			// The shallow clone is taken before clearing so listeners receive the removed items.
			// Clearing an empty list dispatches nothing.
			List<E> removedItems = (List<E>) this.clone();
			super.clear();
			_removeSignal.dispatch(removedItems);
		}
	}

	@Override
	public E remove(int i) {
		List<E> removedItems = new ArrayList<E>();
		E removedItem = super.remove(i);
		// A removed element that is null is not reported. An out-of-range index throws before any
		// signal fires.
		if (removedItem != null) {
			removedItems.add(removedItem);
			_removeSignal.dispatch(removedItems);
		}
		return removedItem;
	}

	@Override
	public boolean remove(Object object) {
		final boolean isRemoved = super.remove(object);
		if (isRemoved) {
			List<E> removedItems = new ArrayList<E>();
			@SuppressWarnings("unchecked")
			final E removedObject = (E) object;
			removedItems.add(removedObject);
			_removeSignal.dispatch(removedItems);
		}
		return isRemoved;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// Matches are collected before the removal, because afterwards they cannot be known.
		// Duplicates are each counted: [a, b, a] with removeAll([a]) reports [a, a].
		List<E> removedItems = new ArrayList<E>();
		for (E item : this) {
			if (collection.contains(item)) {
				removedItems.add(item);
			}
		}
		final boolean isRemoved = super.removeAll(collection);
		if (isRemoved) {
			// Reports only the items that were actually removed from this list.
			_removeSignal.dispatch(removedItems);
		}
		return isRemoved;
	}

	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}
}
