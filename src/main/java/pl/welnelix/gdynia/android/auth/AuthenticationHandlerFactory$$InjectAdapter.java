/*
 * Lets Dagger build the AuthenticationHandlerFactory singleton: attach resolves the LibraryModel
 * binding through the linker, getDependencies declares it as a members-injection dependency, and
 * get constructs the factory and sets its _libraryModel field. The true flag in the constructor
 * marks the binding as a singleton.
 */
package pl.welnelix.gdynia.android.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.library.model.LibraryModel;

/**
 * A {@code javax.inject.Provider}-binding for {@link AuthenticationHandlerFactory}.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter
    extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory", "members/pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  /**
   * Must run before get, because injectMembers reads the binding stored here.
   */
  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }

}
