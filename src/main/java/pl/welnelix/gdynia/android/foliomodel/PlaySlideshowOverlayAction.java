package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to play a slideshow 'continuously'.
 */
public final class PlaySlideshowOverlayAction extends OverlayAction
{
	/**
	 * Indicates whether or not the slideshow should stop at the last state in the container
	 */
	public boolean stopAtEnd;

	/**
	 * Indicates the number of milliseconds to wait between each next-state action.
	 */
	public int delayInMs;

	/**
	 * Indicates whether to track the state in the forward or backward direction. It is up to the container overlay
	 * subclass to define how 'forward' and 'backward' correspond to the state order (if at all).
	 */
	public boolean reverseDirection;

	/**
	 * Indicates whether or not the current slideshow should be considered for toggling, for example, if tap is used to
	 * begin the slideshow, a subsequent tap pauses the slideshow.
	 */
	public boolean toggle;

	/**
	 * Indicates the number of milliseconds the state transition should take for each step
	 */
	public int stateTransitionDurationInMs;

	public PlaySlideshowOverlayAction()
	{
		this.stopAtEnd = false;
		// Slideshow waits 2000 ms between states by default, with an instantaneous transition.
		this.delayInMs = 2000;
		this.reverseDirection = false;
		this.toggle = false;
		this.stateTransitionDurationInMs = 0;
	}
}
