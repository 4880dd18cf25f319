package pl.welnelix.gdynia.android.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Class representing an image displayed for panning.
 */
public class ImagePanOverlay extends Overlay
{
	public Asset landscapeAsset;

	public Asset portraitAsset;

	public Rect landscapeInitialViewport;

	public Rect portraitInitialViewport;

	public PointF anchorPoint;

	/**
	 * Creates an image pan overlay with the specified ID.
	 */
	public ImagePanOverlay(String id)
	{
		super(id);

		// The anchor is a fraction of the image size, so (0.5, 0.5) is the centre.
		this.anchorPoint = new PointF(0.5f, 0.5f); // center
	}
}
