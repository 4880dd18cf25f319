package pl.welnelix.gdynia.android.auth;

import pl.welnelix.gdynia.android.library.operation.SignIn;

/**
 * Interface for a class that can handle SignIn operations
 */
public interface ISignInHandler {

  /**
   * Returns a SignIn operation for the given user name and password.
   */
  public SignIn signIn(String userName, String password);
}
