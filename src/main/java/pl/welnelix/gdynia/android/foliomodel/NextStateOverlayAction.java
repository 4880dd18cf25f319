package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to set the display state transitioning to the 'next' state. Container
 * multi-state overlays allow users to change the current state using a gesture (e.g. click, swipe), and this action
 * represents such a change.
 */
public final class NextStateOverlayAction extends OverlayAction
{
	/**
	 * Indicates whether or not the state should transition to the first state if the current state is the last one.
	 */
	public boolean stopAtEnd;

	/**
	 * Indicates whether to track the state in the forward or backward direction. It is up to the container overlay
	 * subclass to define how 'forward' and 'backward' correspond to the state order (if at all).
	 */
	public boolean isForwardDirection;

	/**
	 * Creates a next state overlay action with the specified direction.
	 */
	public NextStateOverlayAction(boolean isForwardDirection)
	{
		// By default the last state wraps around to the first.
		this.stopAtEnd = false;
		this.isForwardDirection = isForwardDirection;
	}
}
