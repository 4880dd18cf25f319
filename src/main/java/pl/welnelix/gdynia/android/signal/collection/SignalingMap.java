/*
 * Exposes a subset of Map's read methods plus add and remove signals carrying the affected values.
 * Holders of this type can observe and read the map but cannot change it through this interface,
 * and clone gives them a plain Map copy.
 */
package pl.welnelix.gdynia.android.signal.collection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.welnelix.gdynia.android.signal.Signal;

public interface SignalingMap<K, V> {

	public abstract V get(Object key);

	public abstract int size();

	public abstract Signal<List<V>> getAddSignal();

	public abstract Signal<List<V>> getRemoveSignal();

	public abstract boolean containsKey(Object key);

	public abstract boolean containsValue(Object value);

	public abstract Collection<V> values();

	public abstract boolean isEmpty();

	public abstract Set<K> keySet();

	public Map<K, V> clone();

}
