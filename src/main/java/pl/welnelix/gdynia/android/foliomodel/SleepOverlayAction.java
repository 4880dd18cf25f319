package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to pause all processing for a specified number of milliseconds.
 */
public final class SleepOverlayAction extends OverlayAction
{
	/**
	 * The number of milliseconds to pause for.
	 */
	public int timeInMs;

	public SleepOverlayAction()
	{
		// Sleep time defaults to zero, so an unset sleep does not pause.
		this.timeInMs = 0;
	}
}
