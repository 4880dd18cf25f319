package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to start an overlay state animation.
 */
public final class StartOverlayAction extends OverlayAction
{
	/**
	 * Indicates whether the state animation stops in the last frame or beginning first frame.
	 */
	public boolean stopAtEnd;

	public StartOverlayAction()
	{
		// Defaults to false, so the animation does not stop at the last frame unless set.
		this.stopAtEnd = false;
	}
}
