/*
 * Dagger binding that creates BitmapUtils with its no-argument constructor; it has no
 * dependencies, so it overrides neither attach nor getDependencies.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.BitmapUtils", "members/pl.welnelix.gdynia.android.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    return new BitmapUtils();
  }
}
