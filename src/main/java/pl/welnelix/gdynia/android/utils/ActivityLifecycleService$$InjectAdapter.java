/*
 * Dagger binding that builds ActivityLifecycleService through its constructor. attach looks up the
 * MainApplication and SignalFactory bindings by key, and getDependencies reports both as needed
 * for get. get then passes their current instances straight to the constructor, so attach must run
 * before get or the two binding fields are still null.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.ActivityLifecycleService", "members/pl.welnelix.gdynia.android.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("pl.welnelix.gdynia.android.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }
}
