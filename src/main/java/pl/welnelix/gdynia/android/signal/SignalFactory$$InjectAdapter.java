package pl.welnelix.gdynia.android.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalFactory>} implementation which satisfies Dagger's required API, delegating all
 * bindings to the user defined {@code SignalFactory} fields, methods, and constructor.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory>
{
	public SignalFactory$$InjectAdapter() {
		super("pl.welnelix.gdynia.android.signal.SignalFactory", "members/pl.welnelix.gdynia.android.signal.SignalFactory", true, SignalFactory.class);
	}

	/**
	 * Returns an injectable instance of {@code SignalFactory}.
	 *
	 * @return the injectable instance of {@code SignalFactory}.
	 */
	@Override
	public SignalFactory get() {
		// Builds it directly because SignalFactory has no injected members.
		return new SignalFactory();
	}
}
