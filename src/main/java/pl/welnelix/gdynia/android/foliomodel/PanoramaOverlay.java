package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing a panoramic layer.
 */
public class PanoramaOverlay extends Overlay
{
	/**
	 * The top limit of the viewport.
	 */
	public float upLimit;

	/**
	 * The bottom limit of the viewport.
	 */
	public float downLimit;

	/**
	 * The left limit of the viewport.
	 */
	public float leftLimit;

	/**
	 * The right limit of the viewport.
	 */
	public float rightLimit;

	/**
	 * Indicates the initial horizontal rotation.
	 */
	public float rotX;

	/**
	 * Indicates the initial vertical rotation.
	 */
	public float rotY;

	/**
	 * Indicates the initial viewing angle.
	 */
	public float initialFieldOfView;

	/**
	 * Indicates the minimum viewing angle.
	 */
	public float minFieldOfView;

	/**
	 * Indicates the maximum viewing angle.
	 */
	public float maxFieldOfView;

	/**
	 * Indicates whether to use a rectilinear field of view algorithm instead of the default algorithm.
	 */
	public boolean useRectilinearFieldOfView;

	public Asset[] landscapeAssets;

	public Asset[] portraitAssets;

	/**
	 * Creates a panorama overlay with the specified ID.
	 */
	public PanoramaOverlay(String id)
	{
		super(id);

		this.upLimit = 0f;
		this.downLimit = 0f;
		this.leftLimit = 0f;
		this.rightLimit = 0f;

		this.rotX = 0f;
		this.rotY = 0f;

		// Default field of view is 55, within the default 0 to 100 range.
		this.initialFieldOfView = 55f;
		this.minFieldOfView = 0f;
		this.maxFieldOfView = 100f;

		this.useRectilinearFieldOfView = false;

		// Six slots per orientation, each null until filled.
		this.portraitAssets = new Asset[6];
		this.landscapeAssets = new Asset[6];
	}
}
