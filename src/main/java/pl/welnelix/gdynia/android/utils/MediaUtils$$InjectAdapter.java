/*
 * Dagger binding that creates MediaUtils with its no-argument constructor; it has no dependencies
 * to link.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.MediaUtils", "members/pl.welnelix.gdynia.android.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }

}
