package pl.welnelix.gdynia.android.entitlement;

/**
* This class is used to store the response from the DirectEntitlement server 
* Containing the following: HttpResponse Code, ErrorCode and AuthToken
 *
 */
public class DirectEntitlementResponse
{
	/**
	 * -1 means no code was received or parsed. The token and error code stay null unless the reply
	 * carries them.
	 */
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
