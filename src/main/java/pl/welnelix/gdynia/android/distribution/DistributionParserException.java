/*
 * Checked exception the distribution parser throws for an unreadable server answer, either
 * wrapping the failure or carrying a message about a missing required value.
 */
package pl.welnelix.gdynia.android.distribution;

/**
 * Exception thrown when an answer of the distribution (fulfillment) server cannot be read.
 */
public class DistributionParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the reading failure, so the message is taken from the cause's toString().
	 */
	public DistributionParserException(final Throwable cause)
	{
		super(cause);
	}

	public DistributionParserException(final String message)
	{
		super(message);
	}
}
