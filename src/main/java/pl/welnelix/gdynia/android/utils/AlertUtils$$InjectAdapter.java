/*
 * Dagger binding for AlertUtils, which is filled by field injection rather than through
 * constructor arguments. attach looks up the PreferencesService, NetworkUtils and ThreadUtils
 * bindings, and getDependencies lists them as member-injection dependencies, with none for get
 * itself. get builds the object with the no-argument constructor and then calls injectMembers,
 * which assigns the three fields.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements Provider<AlertUtils>, MembersInjector<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.AlertUtils", "members/pl.welnelix.gdynia.android.utils.AlertUtils", true, AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.welnelix.gdynia.android.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings because they are set on fields after construction, not
    // passed to the constructor.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
    // Direct field assignment works because the adapter shares AlertUtils' package and the fields
    // have package access.
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
