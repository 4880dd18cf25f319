package pl.welnelix.gdynia.android.analytics.overlays.monitors;

import java.util.HashMap;
import java.util.Map;

import pl.welnelix.gdynia.android.analytics.AnalyticsEventHelper;
import pl.welnelix.gdynia.android.analytics.EngagementType;
import pl.welnelix.gdynia.android.analytics.TrackEvent;
import pl.welnelix.gdynia.android.analytics.TrackEventType;
import pl.welnelix.gdynia.android.signal.Signal;

/**
 * Keeps the start events of running overlays so that the matching stop events can be sent,
 * for overlays that are running but should be stopped.
 * Not thread safe, should be used inside the thread handler. 
 */
public class OverlayStopMonitor
{
	/**
	 * Keyed by overlay name. Only the first start per name is kept until a stop dispatches and
	 * removes it.
	 */
	protected Map<String, TrackEvent> _overlayStartEvents;
	private String _currentOverlayBeingStopped;
	protected Signal.Handler<TrackEvent> _handler;

	public OverlayStopMonitor(Signal.Handler<TrackEvent> eventHandler)
	{
		_handler = eventHandler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}

	public boolean isOverlayMonitored(String overlayId)
	{
		return _overlayStartEvents.containsKey(overlayId);
	}

	public boolean shouldSendOverlayStop(String overlayId)
	{
		// True only while the handler is dispatching the stop for this overlay, so a handler can
		// tell a synthesized stop from a new one.
		return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayId);
	}

	public void dispatchOverlayStoppedEvents(TrackEvent baseEvent)
	{
		// Copies the keys first, because each dispatch removes its entry from the map.
		for (String overlayId : _overlayStartEvents.keySet().toArray(new String[0]))
		{
			dispatchOverlayStoppedEvent(overlayId, baseEvent);
		}
	}

	public void monitorOverlayStarted(TrackEvent eventToMonitor)
	{
		// A duplicate start keeps the original cached event and its engagement type.
		if (isOverlayMonitored(eventToMonitor.overlayName) == false)
		{
			_overlayStartEvents.put(eventToMonitor.overlayName, eventToMonitor);
		}
	}

	public void monitorOverlayStopped(TrackEvent trackEvent)
	{
		if (isOverlayMonitored(trackEvent.overlayName))
		{
			dispatchOverlayStoppedEvent(trackEvent.overlayName, trackEvent);
		}
	}

	/**
	 * Dispatch overlay stop using cached overlay start and baseEvent for contexts (network, orientation).
	 * If there is no data for this overlay, nothing happens.
	 * @param overlayId 
	 * @param baseEvent used for contexts 
	 */
	protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent baseEvent)
	{
		TrackEvent eventToSend = _overlayStartEvents.get(overlayId);

		if (eventToSend != null)
		{
			// we prepare the event to be sent
			eventToSend.eventTypes.clear();
			eventToSend.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

			// refresh network and orientation from the base event
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(eventToSend, baseEvent);

			// Removed before dispatch, so a handler that reacts with another stop for the same id
			// finds nothing to send.
			_overlayStartEvents.remove(overlayId);

			// we send it
			_currentOverlayBeingStopped = overlayId;
			_handler.onDispatch(eventToSend);
			// Reset only if dispatch returns normally. An exception would leave the marker set.
			_currentOverlayBeingStopped = null;
		}
	}

	public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayId)
	{
		TrackEvent triggeringEvent = _overlayStartEvents.get(overlayId);
		// Returns null when no start is cached for the id.
		return triggeringEvent != null ? triggeringEvent.engagementType : null;
	}
}
