package pl.welnelix.gdynia.android;

/**
 * Base Viewer Exception object.
 * 
 * Subclasses of this exception may have more details.
 * 
 */
public abstract class ViewerException extends Exception
{

	/**
	 * Kept at 1L; a change makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final ViewerExceptionCode _errorCode;
	/**
	 * Public and mutable, so callers may flip it after construction; it defaults to false when a
	 * constructor doesn't take it.
	 */
	public boolean temporary = false;

	/**
	 * Constructor with an exception code and a short but human-readable message
	 * describing what went wrong.
	 * 
	 * @param code The exception code.
	 * @param message The human-readable error message.
	 */
	public ViewerException(ViewerExceptionCode code, String message)
	{
		// The code is appended to every message, so log text always names the enum constant even
		// when the message is blank.
		super(message + " (Code " + code + ")");
		_errorCode = code;
	}

	/**
	 * Constructor with an exception code, a short but human-readable message
	 * and an optional Throwable that caused this exception.
	 * 
	 * @param code The exception code.
	 * @param message The human-readable error message.
	 * @param cause The parent Throwable instance.
	 */
	public ViewerException(ViewerExceptionCode code, String message, Throwable cause)
	{
		super(message + " (Code " + code + ")", cause);
		_errorCode = code;
	}

	/**
	 * Constructor with an exception code, a short but human-readable message
	 * and an optional Throwable that caused this exception.
	 * 
	 * @param code The exception code.
	 * @param message The human-readable error message.
	 * @param cause The parent Throwable instance.
	 * @param temporary If this error can be temporary and can disappear after some time
	 */
	public ViewerException(ViewerExceptionCode code, String message, Throwable cause, boolean temporary)
	{
		super(message + " (Code " + code + ")", cause);
		_errorCode = code;
		this.temporary = temporary;
	}

	/**
	 * Constructor with an exception code and a short but human-readable
	 * message describing what went wrong.
	 * 
	 * @param code The exception code.
	 * @param message The human-readable error message.
	 * @param temporary If this error can be temporary and can disappear after some time
	 */
	public ViewerException(ViewerExceptionCode code, String message, boolean temporary)
	{
		super(message + " (Code " + code + ")");
		_errorCode = code;
		this.temporary = temporary;
	}
	
	/**
	 * Gets the {@link ViewerExceptionCode} for this exception.
	 *
	 * @return the errorCode for this exception
	 */
	public ViewerExceptionCode getErrorCode()
	{
		return _errorCode;
	}
	
	/**
	 * Returns a user-facing error message suited for display to users.
	 * The base implementation returns null.
	 * 
	 * @return The user-facing error message string, or null.
	 */
	public String getUserFacingErrorMessage()
	{
		// Subclasses override this; callers must handle null and fall back to getMessage() or
		// their own text.
		return null;
	}
}
