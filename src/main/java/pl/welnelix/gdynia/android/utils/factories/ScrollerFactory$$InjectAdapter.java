/*
 * Dagger binding that supplies ScrollerFactory, registered under its qualified name as provide key
 * and members key and flagged singleton; get() calls the no-argument constructor.
 */
package pl.welnelix.gdynia.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger via APT generated class
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
    public ScrollerFactory$$InjectAdapter() {
        super("pl.welnelix.gdynia.android.utils.factories.ScrollerFactory", "members/pl.welnelix.gdynia.android.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }

    @Override
    public ScrollerFactory get() {
        return new ScrollerFactory();
    }

}
