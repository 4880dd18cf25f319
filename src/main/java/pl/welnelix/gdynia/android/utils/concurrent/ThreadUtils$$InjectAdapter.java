/*
 * Dagger binding that supplies ThreadUtils, registered under its qualified name as provide key and
 * members key and flagged singleton; get() calls the no-argument constructor.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger via APT generated class
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
    public ThreadUtils$$InjectAdapter() {
        super("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", "members/pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
    }

    @Override
    public ThreadUtils get() {
        return new ThreadUtils();
    }
}
