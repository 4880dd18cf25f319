package pl.welnelix.gdynia.android.entitlement;

/**
 * Exception thrown when an error occurs while parsing a response from the entitlement server.
 * 
 */
public class EntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only wraps a cause, so the message is taken from the cause's toString().
	 */
	public EntitlementParserException(final Throwable cause)
	{
		super(cause);
	}
}
