/*
 * Lists every analytics event the viewer can report. Each entry has a display name returned by
 * toString, a short name, and a numeric index that getKey turns into the "eventN" key used by
 * TrackEvent.getEventsString. Entries with a null short name and index 0 are helper events. A
 * fixed set marks which types count as folio-related.
 */
package pl.welnelix.gdynia.android.analytics;

import java.util.EnumSet;

public enum TrackEventType
{
	/**
	 * Helper entries like this give the key "event0" and a null short name, so code that calls
	 * getShortEventName must handle null.
	 */
	ANALYTICS_ENABLED("Helper Event", null, 0),
	APP_INSTALL("App Installation", "AppInstall", 3),
	APP_START("App Startup", "AppStartup", 1),
	/**
	 * Short names are returned exactly as written, trailing spaces included; most are ten
	 * characters, but some, such as "DldPause" or "CustEvent10", are not.
	 */
	APP_CLOSE("App Close", "AppClose  ", 5),
	APP_URL_CLICK("URL Clicks", "URLClicks ", 31),
	FOLIO_PURCHASE_START("Issue Purchase Started", "PurStart  ", 6),
	FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", "PurComplet", 7),
	FOLIO_DOWNLOAD_START("Issue Download Started", "DldStart  ", 8),
	FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", "DldComplet", 9),
	FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error", "DldTermErr", 10),
	/**
	 * AUDIO_STARTED and FOLIO_AUDIO_START share name, short name and index 13, so their keys and
	 * display names are identical; AUDIO_STOPPED and FOLIO_AUDIO_STOP share index 14 the same way.
	 */
	AUDIO_STARTED("Audio Started", "AudioStart", 13),
	AUDIO_STOPPED("Audio Stopped", "AudioStop ", 14),

	FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", "DldRecErr ", 28),
	FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", "DldCancel ", 26),
	FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29),
	/**
	 * The resume, pause and segment entries have index 0, so they also map to "event0".
	 */
	FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0),
	FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0),
	
	FOLIO_LOADED("Helper Event", null, 0),
	FOLIO_CONTENT_VIEW("Content View", "ContView  ", 2),
	FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4),
	FOLIO_AD_VIEW("Ad View", "AdView    ", 24),
	FOLIO_EDIT_VIEW("Edit View", "EditView  ", 35),
	FOLIO_VIDEO_START("Video Started", "VideoStart", 11),
	FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0),
	FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),
	FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0),
	FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12),
	FOLIO_AUDIO_START("Audio Started", "AudioStart", 13),
	FOLIO_AUDIO_STOP("Audio Stopped", "AudioStop ", 14),
	FOLIO_OVERLAY_START("Overlay Started", "OverStart", 15),
	FOLIO_OVERLAY_STOP("Overlay Stopped", "OverStop", 16),
	FOLIO_SOCIAL_SHARE("Article Social Share", "SocialShar", 27),
	FOLIO_ARTICLE_END_REACHED("End of article reached", "EndArticle", 30),
	FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31),
	
	CUSTOM("Helper Event", null, 0),
	CUSTOM_EVENT1("Custom Event 1", "CustEvent1", 46),
	CUSTOM_EVENT2("Custom Event 2", "CustEvent2", 47),
	CUSTOM_EVENT3("Custom Event 3", "CustEvent3", 48),
	CUSTOM_EVENT4("Custom Event 4", "CustEvent4", 49),
	CUSTOM_EVENT5("Custom Event 5", "CustEvent5", 50),
	CUSTOM_EVENT6("Custom Event 6", "CustEvent6", 96),
	CUSTOM_EVENT7("Custom Event 7", "CustEvent7", 97),
	CUSTOM_EVENT8("Custom Event 8", "CustEvent8", 98),
	CUSTOM_EVENT9("Custom Event 9", "CustEvent9", 99),
	CUSTOM_EVENT10("Custom Event 10", "CustEvent10", 100),

	ACTIVITY_START("Helper Start Activity", null, 0),
	ACTIVITY_PAUSE("Helper Pause Activity", null, 0),
	ACTIVITY_RESUME("Helper Resume Activity", null, 0),
	ACTIVITY_STOP("Helper Stop Activity", null, 0),
	ACTIVITY_DESTROYED("Helper Event", null, 0),;

	private final String _name;
	private final String _shortName;
	private final int _index;

	/**
	 * Of the audio events, only the two with the FOLIO_ prefix are members; AUDIO_STARTED,
	 * FOLIO_VIDEO_SEGMENT, FOLIO_LOADED and all download, purchase and app events are not.
	 */
	private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(TrackEventType.FOLIO_AD_VIEW,
			TrackEventType.FOLIO_AUDIO_START,
			TrackEventType.FOLIO_AUDIO_STOP,
			TrackEventType.FOLIO_CONTENT_BROWSE,
			TrackEventType.FOLIO_CONTENT_VIEW,
			TrackEventType.FOLIO_EDIT_VIEW,
			TrackEventType.FOLIO_OVERLAY_START,
			TrackEventType.FOLIO_OVERLAY_STOP,
			TrackEventType.FOLIO_SOCIAL_SHARE,
			TrackEventType.FOLIO_URL_CLICK,
			TrackEventType.FOLIO_VIDEO_PAUSE,
			TrackEventType.FOLIO_VIDEO_START,
			TrackEventType.FOLIO_VIDEO_STOP,
			TrackEventType.FOLIO_VIDEO_RESUME,
			TrackEventType.FOLIO_ARTICLE_END_REACHED);

	public static boolean isFolioRelatedEvent(TrackEventType eventType)
	{
		// EnumSet.contains returns false for null, so a null type counts as not folio-related.
		return folioRelatedEvents.contains(eventType);
	}

	private TrackEventType(String displayName, String shortName, int key)
	{
		_name = displayName;
		_shortName = shortName;
		_index = key;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public String getKey()
	{
		// Builds the key from the index, e.g. FOLIO_PURCHASE_COMPLETE with index 7 gives "event7".
		return "event" + _index;
	}

	public String getShortEventName()
	{
		return _shortName;
	}

}
