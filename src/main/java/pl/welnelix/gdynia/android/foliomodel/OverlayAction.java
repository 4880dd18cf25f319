package pl.welnelix.gdynia.android.foliomodel;

/**
 * Base class for an overlay action that targets an overlay.
 */
public abstract class OverlayAction extends BaseOverlayAction
{
	/**
	 * Indicates the ID of the overlay this action should target.
	 */
	public String target;
}
