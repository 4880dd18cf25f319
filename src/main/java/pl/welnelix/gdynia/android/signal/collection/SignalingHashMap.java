/*
 * A HashMap that reports changed values, not keys, through add and remove signals. Each override
 * makes the HashMap change first, then dispatches any removed values before the added ones. As
 * with the list, the static factory must be injected before construction.
 */
package pl.welnelix.gdynia.android.signal.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

	private static final long serialVersionUID = 6199928296346095212L;
	@Inject static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal;
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

	@Override
	public void clear() {
		// The values are copied before the map is cleared. An empty map dispatches nothing.
		List<V> removedItems = new ArrayList<V>(this.values());
		super.clear();
		if (!removedItems.isEmpty()) {
			_removeSignal.dispatch(removedItems);
		}
	}

	@Override
	public V put(K key, V value) {
		// Dispatches even when the key already existed; a replaced old value is reported as removed first.
		final V returnValue = super.put(key, value);
		// A null return means either that the key was absent or that its old value was null, so
		// replacing a null value reports no removal. For example, put(k, v2) over v1 dispatches
		// [v1] and then [v2].
		if (returnValue != null) {
			List<V> removedItems = new ArrayList<V>();
			removedItems.add(returnValue);
			_removeSignal.dispatch(removedItems);
		}
		List<V> addedItems = new ArrayList<V>();
		addedItems.add(value);
		_addSignal.dispatch(addedItems);
		return returnValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Calls super.put so each entry does not fire its own signal; one batch signal follows,
		// after one for the replaced old values.
		List<V> removedItems = new ArrayList<V>();
		for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
			V oldValue = super.put(entry.getKey(), entry.getValue());
			if (oldValue != null) {
				removedItems.add(oldValue);
			}
		}
		if (!removedItems.isEmpty()) {
			_removeSignal.dispatch(removedItems);
		}
		// The add signal lists every value of the argument map, including those that replaced
		// existing entries.
		if (!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}

	@Override
	public V remove(Object key) {
		final V returnValue = super.remove(key);
		if (returnValue != null) {
			List<V> removedItems = new ArrayList<V>();
			removedItems.add(returnValue);
			_removeSignal.dispatch(removedItems);
		}
		return returnValue;
	}

	public void removeAll(List<? extends K> keys) {
		List<V> removedItems = new ArrayList<V>();
		// Keys that are absent or mapped to null are skipped. All found values go out in one batch
		// signal.
		for (K key : keys) {
			V value = super.remove(key);
			if (value != null) {
				removedItems.add(value);
			}
		}
		if (!removedItems.isEmpty()) {
			_removeSignal.dispatch(removedItems);
		}
	}

	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Map<K, V> clone() {
		// Returns a plain HashMap copy, so changes to the copy dispatch no signals.
		return new HashMap<K, V>(this);
	}

	public SignalingHashMap() {
		// Throws NullPointerException if _signalFactory has not been injected yet.
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
	}
}
