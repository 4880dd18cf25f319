/*
 * Plain holder pairing an integrator id with its auth token; both start null.
 */
package pl.welnelix.gdynia.android.entitlement;

public class IntegratorDetails {

  public String id = null;
  public String authToken = null;
  
}
