/*
 * Lets Dagger create and fill an AuthenticationFragment. attach asks the linker for the six
 * bindings the fragment's injected fields need, getDependencies reports them all as
 * members-injection dependencies, and injectMembers copies each binding's value into the matching
 * field. attach must run before get or injectMembers, because the binding fields stay null until
 * then. The singleton flag passed to the constructor is false, so each get returns a new fragment.
 */
package pl.welnelix.gdynia.android.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

/**
 * A {@code javax.inject.Provider}-binding for {@link AuthenticationFragment}.
 */
public final class AuthenticationFragment$$InjectAdapter
    extends Binding<AuthenticationFragment>
    implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  /**
   * One binding per injected field of AuthenticationFragment; each is filled by attach and read by
   * injectMembers.
   */
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.auth.AuthenticationFragment", "members/pl.welnelix.gdynia.android.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationFragment object) {
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
