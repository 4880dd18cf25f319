/*
 * Viewer exception for entitlement failures. Its four constructors pass the error code, message,
 * optional cause and optional fatal flag straight to ViewerException. Only INVALID_CREDENTIALS is
 * mapped to a localized user message; every other code yields null, which subclasses use as their
 * fallback.
 */
package pl.welnelix.gdynia.android.entitlement.exceptions;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode errorCode, String errorMessage, Throwable e)
	{
		super(errorCode, errorMessage, e);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String errorMessage, Throwable e, boolean isFatal)
	{
		super(errorCode, errorMessage, e, isFatal);
	}
	
	public EntitlementException(ViewerExceptionCode errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
	
	public EntitlementException(ViewerExceptionCode errorCode, String errorMessage, boolean isFatal)
	{
		super(errorCode, errorMessage, isFatal);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String userMessage = null;
		
		// Any other code leaves userMessage null, so callers must cope with a null message.
		if (this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS)
		{
			userMessage = MainApplication.getResourceString(R.string.error_invalid_credentials);
		}
		
		return userMessage;
	}
}
