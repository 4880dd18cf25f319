/*
 * Dagger singleton binding for HttpUrlConnectionFactory. The factory has no dependencies, so the
 * binding has no attach or member injection, and get simply calls the no-arg constructor.
 */
package pl.welnelix.gdynia.android.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory", "members/pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }
}
