/*
 * Supplies NetworkUtils instances to the dependency graph. attach asks the linker for the three
 * constructor dependencies by their type-name keys, getDependencies reports them, and get builds
 * the object from their current values. attach must run before get, because the binding fields
 * stay null until then.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.signal.SignalFactory;

/**
 * A binding representing a singleton entry point.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
    implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The true argument marks this binding as a singleton, so one NetworkUtils instance is shared.
    super("pl.welnelix.gdynia.android.utils.NetworkUtils", "members/pl.welnelix.gdynia.android.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> staticInjections) {
    injectedBindings.add(signalFactory);
    injectedBindings.add(connectivityManager);
    injectedBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // The argument order must match the NetworkUtils constructor: signal factory, connectivity
    // manager, then application.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
