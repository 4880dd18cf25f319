package pl.welnelix.gdynia.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalingArrayList>} implementation which satisfies Dagger's required API, delegating all
 * bindings to the user defined {@code SignalingArrayList} fields, methods, and constructor.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList>
{
	public SignalingArrayList$$InjectAdapter() {
		super("pl.welnelix.gdynia.android.signal.collection.SignalingArrayList<E>", "members/pl.welnelix.gdynia.android.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
	}

	/**
	 * Returns an injectable instance of {@code SignalingArrayList}.
	 *
	 * @return the injectable instance of {@code SignalingArrayList}.
	 */
	@Override
	public SignalingArrayList get() {
		return new SignalingArrayList();
	}
}
