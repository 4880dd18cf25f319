/*
 * Supplies NotificationHelper to the dependency graph as a singleton. It has no dependencies, so
 * it needs no linking step, and get just calls the no-argument constructor.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton entry point.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
    implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.NotificationHelper", "members/pl.welnelix.gdynia.android.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }

}
