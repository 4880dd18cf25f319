package pl.welnelix.gdynia.android.entitlement;

/**
 * Class representing the response to a login request.
 */
public class TicketResponse {
  /**
   * Defaults describe a logged-out response with no ticket until fields are assigned.
   */
  public String ticket = null;
  public boolean isLoggedIn = false;
}
