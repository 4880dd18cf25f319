/*
 * Entitlement exception raised when registering a purchase receipt fails. It overrides the
 * user-facing message to pick a resource string by error code, falling back to the parent's
 * mapping for codes it does not handle.
 */
package pl.welnelix.gdynia.android.entitlement.exceptions;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

/**
 * Error thrown when there was a problem adding a new entitlement
 */
public class ReceiptRegistrationException extends EntitlementException
{
	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
	
	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String errorMessage, boolean isFatal)
	{
		super(errorCode, errorMessage, isFatal);
	}
	
	@Override
	public String getUserFacingErrorMessage()
	{
		String userMessage = null;
		
			switch (this.getErrorCode())
			{
			case INVALID_PURCHASE:
				// The resource is looked up by a numeric id rather than an R.string constant.
				userMessage = MainApplication.getResourceString(2131296341);
				break;
				
			case PUBLICATION_CONFIGURATION:
				userMessage = MainApplication.getResourceString(2131296344);
				break;
				
			// Other codes defer to EntitlementException, so INVALID_CREDENTIALS still gets text
			// and anything else returns null.
			default:
				userMessage = super.getUserFacingErrorMessage();
				break;
			}
		
		return userMessage;
	}
}
