package pl.welnelix.gdynia.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalingHashMap>} implementation which satisfies Dagger's required API, delegating all
 * bindings to the user defined {@code SignalingHashMap} fields, methods, and constructor.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap>
{
	public SignalingHashMap$$InjectAdapter() {
		super("pl.welnelix.gdynia.android.signal.collection.SignalingHashMap<K, V>", "members/pl.welnelix.gdynia.android.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
	}

	/**
	 * Returns an injectable instance of {@code SignalingHashMap}.
	 *
	 * @return the injectable instance of {@code SignalingHashMap}.
	 */
	@Override
	public SignalingHashMap get() {
		return new SignalingHashMap();
	}
}
