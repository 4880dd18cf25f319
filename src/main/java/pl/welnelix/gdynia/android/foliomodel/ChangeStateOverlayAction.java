package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to change the current state of a multistate overlay.
 */
public final class ChangeStateOverlayAction extends OverlayAction
{
	/**
	 * Indicates the ID of the overlay state to activate.
	 */
	public String state;
}
