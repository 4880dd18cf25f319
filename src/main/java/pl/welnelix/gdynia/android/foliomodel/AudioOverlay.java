package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

import java.util.List;

/**
 * Class representing an audio overlay.
 */
public class AudioOverlay extends Overlay
{
	/**
	 * Indicates the location of the audio.
	 */
	public Uri uri;

	/**
	 * Indicates whether the audio will start playing automatically.
	 */
	public boolean autoStart;

	/**
	 * If auto start is enabled, indicates the delay time before audio starts playing.
	 */
	public int autoStartDelay;

	/**
	 * Indicates whether the audio continues playing when the application is backgrounded.
	 */
	public boolean continuePlayingInBackground;

	/**
	 * The four asset lists are never initialised, so they stay null until assigned.
	 */
	public List<Asset> landscapePlayAssets;

	public List<Asset> landscapePauseAssets;

	public List<Asset> portraitPlayAssets;

	public List<Asset> portraitPauseAssets;

	/**
	 * Creates an audio overlay with the specified ID.
	 */
	public AudioOverlay(String id)
	{
		super(id);

		this.autoStart = false;
		// A delay of zero means autostart begins immediately.
		this.autoStartDelay = 0;
		this.continuePlayingInBackground = false;
	}
}
