/*
 * Holds the server's answer to an entitlement check in two public fields; both stay null until a
 * caller sets them.
 */
package pl.welnelix.gdynia.android.distribution;

import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;

/**
 * Answer of the distribution server to an entitlement (catalog) check: the folio as the server
 * hands it out, and the nonce that confirms the finished download.
 */
public class EntitlementVerificationResponse {
  public FolioDescriptor folioDescriptor = null;
  public String downloadCompleteNonce = null;
}
