package pl.welnelix.gdynia.android.utils.concurrent;

/**
 * Unchecked, so thread checks can throw it without callers declaring it.
 */
public class CalledFromWrongThreadException extends RuntimeException
{
  private static final long serialVersionUID = -2198043386254966905L;

  /**
   * Constructs a new {@code CalledFromWrongThreadException} that includes the current stack trace.
   */
  public CalledFromWrongThreadException(String error)
  {
    super(error);
  }

}
