package pl.welnelix.gdynia.android.foliomodel;

/**
 * Base class for all overlay actions.
 */
public abstract class BaseOverlayAction
{
	/**
	 * Indicates the number of times to execute this action.
	 */
	public int loopCount = 1;
}
