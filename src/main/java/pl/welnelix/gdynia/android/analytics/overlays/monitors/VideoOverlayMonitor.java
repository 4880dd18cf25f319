package pl.welnelix.gdynia.android.analytics.overlays.monitors;

import pl.welnelix.gdynia.android.analytics.AnalyticsEventHelper;
import pl.welnelix.gdynia.android.analytics.TrackEvent;
import pl.welnelix.gdynia.android.analytics.TrackEventType;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.signal.Signal;

/**
 * Keeps video overlay start events so that companion video events (such as milestones) can be completed from them.
 * Not thread safe, should be used inside the thread handler. 
 */
public class VideoOverlayMonitor extends OverlayStopMonitor
{

	public VideoOverlayMonitor(Signal.Handler<TrackEvent> eventHandler)
	{
		super(eventHandler);
	}

	/**
	 * Update an event to be sent with the correct engagement type, from its corresponding start event
	 * @param event an event to be updated
	 * @return the updated event
	 */
	public TrackEvent updateEventFromStart(TrackEvent event)
	{
		// Events for other overlay types, or videos with no cached start, are returned unchanged.
		if (event.overlayType == OverlayType.VIDEO)
		{
			if (_overlayStartEvents.containsKey(event.overlayName))
			{
				TrackEvent eventToSend = _overlayStartEvents.get(event.overlayName);
				event.engagementType = eventToSend.engagementType;
			}
		}

		return event;
	}

	/**
	 * Prepare a video milestone event to be sent from the cached video overlay start event.
	 * Will return null if there is no corresponding start
	 * @param overlayId
	 * @param eventType that should be a video milestone event type  
	 * @return the updated event
	 */
	public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType eventType)
	{
		TrackEvent eventToSend = null;
		
		// if there is no start tracked for this video
		if (_overlayStartEvents.containsKey(overlayId) == false)
		{
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
		}
		else
		{
			// we prepare the event to be sent
			eventToSend = _overlayStartEvents.get(overlayId);
			
			eventToSend.eventTypes.clear();
			eventToSend.eventTypes.add(eventType);

			// refresh network and orientation of the cached event
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(eventToSend, eventToSend);
		}
		
		return eventToSend;
	}
}
