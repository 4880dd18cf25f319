package pl.welnelix.gdynia.android.foliomodel;

import java.util.List;

/**
 * Class representing a sequence of images navigated by a swipe or tap gesture.
 */
public class ImageSequenceOverlay extends Overlay
{
	/**
	 * Indicates whether the image sequence is circular (i.e. loops back to the beginning once the end of the sequence is
	 * reached) or not.
	 */
	public boolean circularViewEnabled;

	/**
	 * Indicates whether the sequence can be navigated using swipe gestures.
	 */
	public boolean swipeEnabled;

	/**
	 * Indicates whether the sequence can be navigated using tap gestures.
	 */
	public boolean tapEnabled;

	/**
	 * Indicates the frame rate when playing back the image sequence.
	 */
	public float framesPerSecond;

	/**
	 * Indicates whether the sequence will start playing automatically.
	 */
	public boolean autoStart;

	/**
	 * Indicates the delay time (in milliseconds) before the sequence begins playing.
	 */
	public int autoStartDelay;

	/**
	 * Indicates the number of times to loop the sequence.
	 */
	public int loopCount;

	/**
	 * If auto start is enabled, indicates whether to stop on the last frame or continue looping indefinitely.
	 */
	public boolean autoPlayStopAtLast;

	/**
	 * Indicates whether to reverse the image order.
	 */
	public boolean reverseImageOrder;

	public List<Asset> landscapeAssets;

	public List<Asset> portraitAssets;

	/**
	 * Creates an image sequence overlay with the specified ID.
	 */
	public ImageSequenceOverlay(String id)
	{
		super(id);

		this.circularViewEnabled = true;
		this.swipeEnabled = true;
		this.tapEnabled = true;

		// Plays at 16 frames per second unless set otherwise.
		this.framesPerSecond = 16;

		this.autoStart = false;
		this.autoStartDelay = 0;
		// A loop count of zero is the default; its meaning is left to the player.
		this.loopCount = 0;
		this.autoPlayStopAtLast = false;

		this.reverseImageOrder = false;
	}
}
