package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an overlay action to perform an attribute edit.
 */
public final class SetPropertyOverlayAction extends OverlayAction
{
	/**
	 * Indicates the attribute to modify.
	 */
	public String propertyName;

	/**
	 * Indicates the value to set.
	 */
	public String propertyValue;
}
