/*
 * Adds video playback events for VIDEO overlays, each tagged with the overlay id, article index,
 * screen index and a video id. A video start is sent once until the next stop:
 * _shouldSendVideoStart blocks repeated starts and trackVideoStop re-arms it. Pause and resume
 * events are sent on every call and leave the flag unchanged.
 */
package pl.welnelix.gdynia.android.analytics.overlays;

import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.model.Article;

public class VideoOverlayTracker extends OverlayTracker
{
	/**
	 * Starts true, so the first trackVideoStart after construction is sent.
	 */
	private boolean _shouldSendVideoStart = true;

	/**
	 * Needed as base constructor only.
	 * @param overlay
	 * @param article
	 */
	public VideoOverlayTracker(Overlay overlay, Article article)
	{
		super(overlay, article, OverlayType.VIDEO);
	}

	public void trackVideoStart(int videoId, int duration)
	{
		if (_shouldSendVideoStart)
		{
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, videoId, duration);
		}
	}

	public void trackVideoStop(int videoId)
	{
		// The stop is sent even with no prior start, since it only resets the flag.
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoId);
	}

	public void trackVideoPause(int videoId)
	{
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoId);
	}

	public void trackVideoResume(int videoId)
	{
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoId);
	}
}
