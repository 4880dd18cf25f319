/*
 * Plain holder grouping a login ticket, entitlement list and integrator details; every field
 * starts null.
 */
package pl.welnelix.gdynia.android.entitlement;

import java.util.List;

public class EntitlementsResponse {

  public TicketResponse ticketResponse = null;
  public List<Entitlement> entitlements = null;
  public List<IntegratorDetails> integrators = null;
  
}
