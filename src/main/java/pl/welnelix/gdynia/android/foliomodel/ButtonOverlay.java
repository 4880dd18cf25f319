package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing a button overlay.
 */
public class ButtonOverlay extends BindableOverlay
{
	/**
	 * Indicates the duration (in milliseconds) between different button states (e.g. from Normal to Down)
	 */
	public int stateTransitionDuration;

	public Asset landscapeNormalAsset;

	public Asset landscapeDownAsset;

	public Asset landscapeSelectedAsset;

	public Asset landscapeDisabledAsset;

	public Asset portraitNormalAsset;

	public Asset portraitDownAsset;

	public Asset portraitSelectedAsset;

	public Asset portraitDisabledAsset;

	/**
	 * Creates a button overlay with the specified ID.
	 */
	public ButtonOverlay(String id)
	{
		super(id);

		// Transition duration defaults to 500 ms between button states.
		this.stateTransitionDuration = 500;
	}
}
