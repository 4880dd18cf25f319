/*
 * Tracks which overlays have started and decides when overlay stop events must be sent. Start and
 * stop events are routed by overlay type to one monitor per type, except hyperlinks, which only
 * have a start and are cached in a list. When a content view leaves the recorded stack (or, in
 * horizontal layouts, the recorded screen), or when the app closes or the folio activity finishes,
 * the cached hyperlinks and the slideshow, scrollable frame, web, image sequence and audio
 * monitors emit stop events to the shared handler. initWithHandler must run before any routing
 * method, because it creates the monitors and the list.
 */
package pl.welnelix.gdynia.android.analytics;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.analytics.overlays.monitors.AudioOverlayMonitor;
import pl.welnelix.gdynia.android.analytics.overlays.monitors.OverlayStopMonitor;
import pl.welnelix.gdynia.android.analytics.overlays.monitors.VideoOverlayMonitor;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.signal.Signal;

/**
 * AnalyticsOverlayTrackingMonitor is a singleton which keeps track of each folio
 * stack the user is viewing. When it sees a change in stack, it sees if it needs to
 * send out an overlay.stop event. It does this by querying each overlay monitor.
 * 
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {
    // Overlay monitor objects - one for each type of overlay
    private OverlayStopMonitor _slideshowMonitor;  // slideshow
    private OverlayStopMonitor _imageSequenceMonitor;  // image sequence
    private OverlayStopMonitor _scrollableFrameMonitor;  // scrollable frame
    private VideoOverlayMonitor _videoMonitor;  // video
    private OverlayStopMonitor _webMonitor;  // web
    private OverlayStopMonitor _audioMonitor;  // audio
    /**
     * Hyperlink start events are kept here until the next stop sweep, which rewrites them into
     * stop events.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;  // hyperLink, overlay types that just have an impression
    
    private Signal.Handler<TrackEvent> _handler = null; // handler the overlay stop events are dispatched to
    /**
     * Last folio, stack and screen seen, compared against each content view to detect leaving a
     * stack or screen.
     */
    private FolioPosition _currentPosition;
    
    @Inject
    public AnalyticsOverlayTrackingMonitor(){
    	_currentPosition = new FolioPosition();
    }
    
    /**
     * Only the first call has effect, so later handlers are ignored and existing monitors keep
     * their state. Every monitor is given this same handler.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler){
    	if(_handler == null){
    		_handler = handler;
        	_startOnlyOverlayEvents = new LinkedList<TrackEvent>();
    		_slideshowMonitor = new OverlayStopMonitor(handler);
    		_videoMonitor = new VideoOverlayMonitor(handler);
    		_scrollableFrameMonitor = new OverlayStopMonitor(handler);
    		_webMonitor = new OverlayStopMonitor(handler);
    		_imageSequenceMonitor = new OverlayStopMonitor(handler);
    		// Built as the audio-specific subclass even though the field is typed as the base
    		// monitor.
    		_audioMonitor = new AudioOverlayMonitor(handler);
    	}
    }
    

    /**
     * Returns null until initWithHandler has run.
     */
    public VideoOverlayMonitor getVideoOverlayMonitor() {
    	return _videoMonitor;
    }
    
    /**
     * monitorOverlayStarted
     * Passes an overlay start event on to the monitor
     * for its overlay type.
     * 
     */
    public void monitorOverlayStarted(TrackEvent trackEvent) {
    	// Records the position only when none is set yet, so the first overlay started after a
    	// reset fixes the stack used for comparisons.
    	_currentPosition.setPositionIfNeeded(trackEvent);
        switch(trackEvent.overlayType) {            
    		case HYPERLINK:
    			// Hyperlinks are cached rather than monitored, because no separate stop will
    			// arrive for them.
    			_startOnlyOverlayEvents.add(trackEvent);
    			break;    		
    		case VIDEO:
    			_videoMonitor.monitorOverlayStarted(trackEvent);
    			break;
    		case SLIDESHOW:
    			_slideshowMonitor.monitorOverlayStarted(trackEvent);
    			break;
    		case SCROLLABLE_FRAME:
    			_scrollableFrameMonitor.monitorOverlayStarted(trackEvent);
    			break;
    		case WEBVIEW:
    			_webMonitor.monitorOverlayStarted(trackEvent);
    			break;
    		case IMAGE_SEQUENCE:
    			_imageSequenceMonitor.monitorOverlayStarted(trackEvent);
    			break;
    		case AUDIO:
    			_audioMonitor.monitorOverlayStarted(trackEvent);
    			break;
    		// Types other than the listed ones are ignored.
    		default:
    			break;
        }
    }
     
    /**
     * Has no hyperlink case: cached hyperlinks are stopped only by the sweep in
     * dispatchOverlayStoppedEvents.
     */
    public void monitorOverlayStopped(TrackEvent trackEvent) {
        switch(trackEvent.overlayType) {         
    		case VIDEO:
    			_videoMonitor.monitorOverlayStopped(trackEvent);
    			break;
    		case SLIDESHOW:
    			_slideshowMonitor.monitorOverlayStopped(trackEvent);
    			break;
    		case SCROLLABLE_FRAME:
    			_scrollableFrameMonitor.monitorOverlayStopped(trackEvent);
    			break;
    		case WEBVIEW:
    			_webMonitor.monitorOverlayStopped(trackEvent);
    			break;
    		case IMAGE_SEQUENCE:
    			_imageSequenceMonitor.monitorOverlayStopped(trackEvent);
    			break;
    		case AUDIO:
    			_audioMonitor.monitorOverlayStopped(trackEvent);
    			break;
    		default:
    			break;
        }
    }
    
    public void monitorContentView(TrackEvent trackEvent) {
    	// A fresh position holds null fields, so the equals checks fail and the first content view
    	// always triggers a sweep. For example, with stack "s1" recorded, a view of screen "2"
    	// then "3" in the same stack sweeps in a horizontal layout but not in another layout type.
    	if (!_currentPosition.isSameStackAs(trackEvent)
    			|| (trackEvent.folioLayoutType == LayoutType.HORIZONTAL 
    					&& !_currentPosition.isSameScreenAs(trackEvent))) {
    		dispatchOverlayStoppedEvents(trackEvent);
    		// Updated only after the sweep, so the stop events are produced before the new
    		// position replaces the old one.
    		_currentPosition.setPositionFrom(trackEvent);
    	}
    }    
    
    public void monitorAppClose(TrackEvent trackEvent) {
    	dispatchOverlayStoppedEvents(trackEvent);
    	// A new position has no folio set, so the next started overlay or content view re-records
    	// it.
    	_currentPosition = new FolioPosition();
    }
    
    public void monitorFolioActivityIsFinishing(TrackEvent trackEvent) {
    	dispatchOverlayStoppedEvents(trackEvent);
    	_currentPosition = new FolioPosition();
    }
    
	/**
	 * Sends stop events for everything still open, using trackEvent as the source of current
	 * network and orientation data.
	 */
	private void dispatchOverlayStoppedEvents(TrackEvent trackEvent){
		for(TrackEvent event : _startOnlyOverlayEvents){
			// The cached start event object is reused, so its event types are replaced by the
			// single stop type.
			event.eventTypes.clear();
			event.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, trackEvent);
			_handler.onDispatch(event);
		}
		// Clearing the list ensures each cached hyperlink produces at most one stop event.
		_startOnlyOverlayEvents.clear();

		_slideshowMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_scrollableFrameMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_webMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_imageSequenceMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_audioMonitor.dispatchOverlayStoppedEvents(trackEvent);
	}

    /**
     * Returns false for hyperlinks and unlisted types, since no monitor holds them.
     */
    public boolean isOverlayMonitored(TrackEvent trackEvent) {    	
		boolean result = false;
		// ask the monitor for the overlay type whether it tracks the trackEvent
		switch(trackEvent.overlayType) {
			case VIDEO:
				result = _videoMonitor.isOverlayMonitored(trackEvent.overlayName);
				break;
			case SLIDESHOW:
				result = _slideshowMonitor.isOverlayMonitored(trackEvent.overlayName);
				break;
			case SCROLLABLE_FRAME:
				result = _scrollableFrameMonitor.isOverlayMonitored(trackEvent.overlayName);
				break;
			case WEBVIEW:
				result = _webMonitor.isOverlayMonitored(trackEvent.overlayName);
				break;
			case IMAGE_SEQUENCE:
				result = _imageSequenceMonitor.isOverlayMonitored(trackEvent.overlayName);
				break;
			case AUDIO:
				result = _audioMonitor.isOverlayMonitored(trackEvent.overlayName);
				break;
			default:
				break;
		}

		return result;
    }

    public boolean shouldSendOverlayStop(TrackEvent trackEvent) {    	
		// Defaults to true, so hyperlinks and unlisted types always allow the stop event.
		boolean sendEvent = true;
		// ask the monitor for the overlay type whether the stop event should be sent
		switch(trackEvent.overlayType) {
			case VIDEO:
				sendEvent = _videoMonitor.shouldSendOverlayStop(trackEvent.overlayName);
				break;
			case SLIDESHOW:
				sendEvent = _slideshowMonitor.shouldSendOverlayStop(trackEvent.overlayName);
				break;
			case SCROLLABLE_FRAME:
				sendEvent = _scrollableFrameMonitor.shouldSendOverlayStop(trackEvent.overlayName);
				break;
			case WEBVIEW:
				sendEvent = _webMonitor.shouldSendOverlayStop(trackEvent.overlayName);
				break;
			case IMAGE_SEQUENCE:
				sendEvent = _imageSequenceMonitor.shouldSendOverlayStop(trackEvent.overlayName);
				break;
			case AUDIO:
				sendEvent = _audioMonitor.shouldSendOverlayStop(trackEvent.overlayName);
				break;
			default:
		}

		return sendEvent;
    }
    
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent trackEvent){
    	
		EngagementType engagementType = null;
		
		// ask the monitor for the triggering overlay type
		switch(trackEvent.triggeringOverlayType) {
			// A hyperlink counts as user-initiated only when a cached hyperlink's name equals the
			// triggering overlay id. Otherwise it falls through to return null.
			case HYPERLINK:
				for(TrackEvent event : _startOnlyOverlayEvents){
					if(event.overlayName != null && event.overlayName.equals(trackEvent.triggeringOverlayId)){
						engagementType = EngagementType.USER_INITIATED;
						return engagementType;
					}
				}
				break;
			case VIDEO:
				engagementType = _videoMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
				return engagementType;
			case SLIDESHOW:
				engagementType = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
				return engagementType;
			case SCROLLABLE_FRAME:
				engagementType = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
				return engagementType;
			case WEBVIEW:
				engagementType = _webMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
				return engagementType;
			case IMAGE_SEQUENCE:			
				engagementType = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
				return engagementType;
			case AUDIO:
				engagementType = _audioMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
				return engagementType;
			default:
				break;
		}

		// Reached only for hyperlinks with no match or for unlisted types, so the result here is
		// null.
		return engagementType;
    }
    
    /**
     * Inner class holding the identity of the current folio, stack and screen as strings taken
     * from track events.
     */
    private class FolioPosition{
    	public boolean isSameStackAs(TrackEvent event){
    		// Equals is called on the event's strings, so null fields on this position compare as
    		// different.
    		return event.folioFulfillmentId.equals(folioFulfillmentId)
    			&& event.stackId.equals(stackId);
    	}
    	
    	public boolean isSameScreenAs(TrackEvent event){
    		// Compares the screen first, then requires the same stack, because screen ids are only
    		// meaningful inside one stack.
    		return event.screenId.equals(screenId) && isSameStackAs(event);
    	}
    	
    	public void setPositionFrom(TrackEvent event){
    		folioFulfillmentId = event.folioFulfillmentId;
    		stackId = event.stackId;
    		screenId = event.screenId;
    	}
    	
    	public void setPositionIfNeeded(TrackEvent event){
    		// Uses the folio id alone as the "unset" marker, because setPositionFrom writes all
    		// three fields together.
    		if(folioFulfillmentId == null){
    			setPositionFrom(event);
    		}
    	}
    	
    	private String folioFulfillmentId;
        private String stackId;
        private String screenId;
    }
}
