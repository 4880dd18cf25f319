/*
 * Sends an AUDIO_STARTED event for the first start of each overlay id and an AUDIO_STOPPED event
 * for each stop it sends. Both are copies of the cached start event, and both go through the same
 * handler after the base class has done its own work.
 */
package pl.welnelix.gdynia.android.analytics.overlays.monitors;

import pl.welnelix.gdynia.android.analytics.TrackEvent;
import pl.welnelix.gdynia.android.analytics.TrackEventType;
import pl.welnelix.gdynia.android.signal.Signal;

/**
 * Sends audio started/stopped events alongside the overlay start and stop events, to track sound on/off states.
 */
public class AudioOverlayMonitor extends OverlayStopMonitor
{
	public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler)
	{
		super(handler);
	}

	@Override
	public void monitorOverlayStarted(TrackEvent event)
	{
		// Must be read before super registers the event, because afterwards the id would always
		// appear monitored.
		boolean firstOverlayInStack = isOverlayMonitored(event.overlayName) == false;
		
		super.monitorOverlayStarted(event);

		if (firstOverlayInStack)
		{
			// corresponding AUDIO_STARTED event
			TrackEvent audioEventToSend = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
			_handler.onDispatch(audioEventToSend);
		}
	}

	@Override
	public void dispatchOverlayStoppedEvent(String overlayId, TrackEvent baseEvent)
	{
		// Must be read before super removes the cached start. Null means nothing was cached, and
		// then no audio stop is sent. The copy is made after super has set the stop type and
		// refreshed network and orientation from baseEvent.
		TrackEvent eventToSend = _overlayStartEvents.get(overlayId);

		super.dispatchOverlayStoppedEvent(overlayId, baseEvent);

		if (eventToSend != null)
		{
			// corresponding AUDIO_STOPPED event
			TrackEvent audioEventToSend = TrackEvent.duplicateEventWithAllProperties(eventToSend, TrackEventType.AUDIO_STOPPED);
			_handler.onDispatch(audioEventToSend);
		}
	}
}
