/*
 * Dagger binding that supplies ViewFactory, registered under its qualified name for both keys and
 * flagged singleton; get() calls the no-argument constructor.
 */
package pl.welnelix.gdynia.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger via APT generated class
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
	public ViewFactory$$InjectAdapter() {
		super("pl.welnelix.gdynia.android.utils.factories.ViewFactory", "members/pl.welnelix.gdynia.android.utils.factories.ViewFactory", true, ViewFactory.class);
	}

	@Override
	public ViewFactory get() {
		return new ViewFactory();
	}
}
