package pl.welnelix.gdynia.android.auth;

import pl.welnelix.gdynia.android.signal.Signal;

/**
 * Authentication Provider interface for general purpose 
 * authentication functions.
 */
public interface AuthenticationProvider {
  /**
   * Returns true when the credentials are accepted. Failure may also be reported by throwing
   * rather than by returning false, so callers must handle both.
   */
  boolean authenticate(String username, String password, String domain) throws Exception;
  
  /**
   * Signal that can be observed to know when authentication 
   * changes such as logging in or out.
   *  
   * @return Signal for observing when authentication changes.
   */
  Signal<Boolean> getAuthenticationChangedSignal();
  
  /**
   * Returns an indication of whether or not this class has 
   * been authenticated
   * @return true if this object is authenticated, otherwise false
   */
  boolean isAuthenticated();
  
  /**
   * Logs out the legitimately authenticated user.
   */
  void logout();
}
