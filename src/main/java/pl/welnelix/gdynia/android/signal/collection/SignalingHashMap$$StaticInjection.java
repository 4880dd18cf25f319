package pl.welnelix.gdynia.android.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.welnelix.gdynia.android.signal.SignalFactory;

/**
 * A {@code StaticInjection} implementation which satisfies Dagger's required API, delegating all
 * bindings to the user defined {@code SignalingHashMap} fields, methods, and constructor.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection
{
	private Binding<SignalFactory> _signalFactory;

	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", SignalingHashMap.class);
	}

	/**
	 * Injects the static {@code SignalFactory} field of {@code SignalingHashMap}.
	 */
	@Override
	public void inject() {
		SignalingHashMap._signalFactory = _signalFactory.get();
	}
}
