/*
 * Injectable singleton with no state or behaviour.
 */
package pl.welnelix.gdynia.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {

  @Inject
  public JsonUtils() {
  }
}
