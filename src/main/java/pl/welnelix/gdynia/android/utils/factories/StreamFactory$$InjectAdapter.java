/*
 * Dagger binding that supplies StreamFactory, registered under its qualified name for both keys
 * and flagged singleton; get() calls the no-argument constructor.
 */
package pl.welnelix.gdynia.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger via APT generated class
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
	public StreamFactory$$InjectAdapter() {
		super("pl.welnelix.gdynia.android.utils.factories.StreamFactory", "members/pl.welnelix.gdynia.android.utils.factories.StreamFactory", true, StreamFactory.class);
	}

	@Override
	public StreamFactory get() {
		return new StreamFactory();
	}

}
