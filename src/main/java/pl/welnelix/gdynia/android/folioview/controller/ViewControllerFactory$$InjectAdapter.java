/*
 * Builds ViewControllerFactory instances for Dagger and fills in their three injected fields. The
 * linker first calls attach, which looks up a binding for each dependency by its fully qualified
 * key. getDependencies then reports those bindings so the graph can link them. get creates the
 * object with its no-argument constructor and passes it to injectMembers, which assigns each field
 * from its binding, so attach must run before either of those methods.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
    implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // Passes the provide key, the members-injection key, true to mark the binding as a singleton,
    // and the class as the object that requires it.
    super("pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory", "members/pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set because the factory receives them through fields, not
    // through its constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }
}
