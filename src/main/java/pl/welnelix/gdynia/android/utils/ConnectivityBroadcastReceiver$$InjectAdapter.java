/*
 * Dagger binding for ConnectivityBroadcastReceiver, which gets NetworkUtils by field injection.
 * attach looks up NetworkUtils, getDependencies lists it as a member-injection dependency, and
 * injectMembers assigns it to the receiver's field. get builds a receiver with the no-argument
 * constructor and injects it.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConnectivityBroadcastReceiver$$InjectAdapter extends Binding<ConnectivityBroadcastReceiver> implements Provider<ConnectivityBroadcastReceiver>, MembersInjector<ConnectivityBroadcastReceiver> {
  private Binding<NetworkUtils> _networkUtils;

  public ConnectivityBroadcastReceiver$$InjectAdapter() {
    // The false flag makes this binding non-singleton, so every get returns a new receiver.
    super("pl.welnelix.gdynia.android.utils.ConnectivityBroadcastReceiver", "members/pl.welnelix.gdynia.android.utils.ConnectivityBroadcastReceiver", false, ConnectivityBroadcastReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", ConnectivityBroadcastReceiver.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public ConnectivityBroadcastReceiver get() {
    ConnectivityBroadcastReceiver result = new ConnectivityBroadcastReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConnectivityBroadcastReceiver object) {
    object._networkUtils = _networkUtils.get();
  }
}
