/*
 * Overlay that holds a video URI plus playback flags. By default the video plays in context, hides
 * when finished and allows pausing, with autostart off.
 */
package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
	public Uri uri;
	public boolean playInContext = true;
	public boolean showControlsByDefault = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean hideWhenFinishedPlaying = true;
	public boolean allowPause = true;
	
	public VideoOverlay(String overlayId) {
		super(overlayId);
	}
}
