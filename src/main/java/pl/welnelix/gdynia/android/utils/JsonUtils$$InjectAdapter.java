/*
 * Dagger binding that creates the JsonUtils singleton with its no-argument constructor; it has no
 * dependencies to link.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {
  public JsonUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.JsonUtils", "members/pl.welnelix.gdynia.android.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }

}
