package pl.welnelix.gdynia.android.configuration.exceptions;

/**
 * Exception occurs when parsing failure occurs.
 */
public class ConfigParserException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the underlying parse failure as its cause.
	 */
	public ConfigParserException(Throwable e) {
		super(e);
	}
}
