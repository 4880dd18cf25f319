/*
 * Dagger binding that creates HttpUtils and sets its _httpFactory field. attach resolves the
 * HttpUrlConnectionFactory binding and getDependencies reports it as a members-injection
 * dependency. get builds the object with the empty constructor and then calls injectMembers.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory;

public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  /**
   * Null until attach has run; get and injectMembers depend on it.
   */
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.HttpUtils", "members/pl.welnelix.gdynia.android.utils.HttpUtils", true, HttpUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}
