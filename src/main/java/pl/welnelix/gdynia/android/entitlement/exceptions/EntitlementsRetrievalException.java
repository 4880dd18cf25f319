/*
 * Entitlement exception for failures to fetch entitlements. Its three constructors forward to
 * EntitlementException, and the user-facing message is inherited, so only INVALID_CREDENTIALS gets
 * text.
 */
package pl.welnelix.gdynia.android.entitlement.exceptions;

import pl.welnelix.gdynia.android.ViewerExceptionCode;

/**
 * Exception thrown while being unable to retrieve entitlements.
 */
public class EntitlementsRetrievalException extends EntitlementException
{
	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String errorMessage, Throwable e)
	{
		super(errorCode, errorMessage, e);
	}
	
	/**
	 * No fatal flag is passed, so the two-argument parent constructor decides fatality.
	 */
	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
	
	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String errorMessage, boolean isFatal)
	{
		super(errorCode, errorMessage, isFatal);
	}
}
