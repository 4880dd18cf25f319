/*
 * Lets Dagger supply AuthProgressDialogFactory: the constructor registers the provider and members
 * keys with the singleton flag set to true, and get builds the factory with its no-argument
 * constructor, since it has no injected fields.
 */
package pl.welnelix.gdynia.android.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link AuthProgressDialogFactory}.
 */
public final class AuthProgressDialogFactory$$InjectAdapter
    extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory", "members/pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }

}
