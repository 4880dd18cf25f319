package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an image overlay.
 */
public class ImageOverlay extends Overlay
{
	/**
	 * The background color of the overlay.
	 */
	public int backgroundColor;

	/**
	 * The scaling behavior applied to the image
	 */
	public ScalingBehavior scalingBehavior;

	/**
	 * The vertical justification of the image within its parent container
	 */
	public VerticalJustification verticalJustification;

	/**
	 * The horizontal justification of the image within its parent container
	 */
	public HorizontalJustification horizontalJustification;

	/**
	 * The background color of the overlay region behind a PDF.
	 */
	public int pdfBackgroundColor;

	public Asset landscapeAsset;

	public Asset portraitAsset;

	/** Used to store first page of PDF files referenced as image assets. */
	public Asset landscapePdfThumbnail;

	/** Used to store first page of PDF files referenced as image assets. */
	public Asset portraitPdfThumbnail;

	/**
	 * Creates an image overlay with the specified ID.
	 */
	public ImageOverlay(String id)
	{
		super(id);

		// Colours are packed ARGB ints, so zero alpha here means fully transparent.
		this.backgroundColor = 0x00000000; // transparent
		this.scalingBehavior = ScalingBehavior.NONE;
		this.verticalJustification = VerticalJustification.CENTER;
		this.horizontalJustification = HorizontalJustification.CENTER;
		// 0xFFFFFFFF is opaque white, used behind PDF content by default.
		this.pdfBackgroundColor = 0xFFFFFFFF; // white
	}
}
