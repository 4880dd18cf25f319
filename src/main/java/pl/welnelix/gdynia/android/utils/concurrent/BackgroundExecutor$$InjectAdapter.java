/*
 * Dagger binding that supplies BackgroundExecutor. Its constructor registers the binding under the
 * class's qualified name as provide key and members key, flagged singleton, and get() builds the
 * instance with the no-argument constructor.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger via APT generated class
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", "members/pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
