/*
 * Turns TrackEvents into measurement hits and keeps the app lifecycle and overlay monitors in step
 * along the way. trackEvent routes by the event's first type. Lifecycle helpers only drive
 * CustomAppMeasurement's activity hooks and the monitors. Overlay and view events consult or
 * update the overlay monitor around sending. Everything else goes straight to send, which
 * configures the measurement from the event, builds the page name and context data, and fires one
 * link hit; events the monitors derive reach send through the shared handler.
 */
package pl.welnelix.gdynia.android.analytics;

import android.content.Context;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.signal.Signal;

/**
 * Sends the events that TrackerService builds to the measurement SDK through
 * CustomAppMeasurement. On the way it feeds the app start/close and overlay monitors, which hand
 * back the events they derive (app start, install and close, overlay and audio stops) to be sent
 * the same way. The monitors are not thread safe, so all of this runs under this object's lock.
 */
@Singleton
public class OmnitureTracker
{
	/**
	 * Link type of every hit: a custom link, not a download or exit link.
	 */
	private static final String LINK_TYPE = "o";

	private final CustomAppMeasurement _measurement;
	private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
	private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;

	/**
	 * Receives the events derived by the monitors. Held here because the monitors only keep it.
	 */
	private final Signal.Handler<TrackEvent> _derivedEventHandler = new Signal.Handler<TrackEvent>()
	{
		@Override
		public void onDispatch(TrackEvent event)
		{
			// Derived events skip trackEvent's routing and go straight to send.
			send(event);
		}
	};

	@Inject
	public OmnitureTracker(Context appContext, AnalyticsAppStartCloseMonitor appStartCloseMonitor,
			AnalyticsOverlayTrackingMonitor overlayTrackingMonitor)
	{
		// A single measurement object serves every event for the tracker's lifetime.
		_measurement = new CustomAppMeasurement(appContext);
		_appStartCloseMonitor = appStartCloseMonitor;
		_overlayTrackingMonitor = overlayTrackingMonitor;
		// The same handler goes to both monitors, so whatever either of them derives is sent like
		// a direct event.
		_appStartCloseMonitor.initWithHandler(_derivedEventHandler);
		_overlayTrackingMonitor.initWithHandler(_derivedEventHandler);
	}

	/**
	 * Helper events (activity lifecycle) only drive the monitors; every other event is sent,
	 * overlay stops only when a start is on record for that overlay.
	 */
	public synchronized void trackEvent(TrackEvent event)
	{
		// Routing uses only the first event type, so eventTypes must hold at least one entry.
		switch (event.eventTypes.get(0))
		{
			case ACTIVITY_START:
				// The measurement's activity hook sees the start before the monitor, which may
				// then hand back an app start or install event.
				_measurement.startActivity(event.activity);
				_appStartCloseMonitor.monitorActivityStarted(event);
				break;
			case ACTIVITY_STOP:
				// The measurement is likewise stopped before the monitor, which may derive an app
				// close from the stop.
				_measurement.stopActivity();
				_appStartCloseMonitor.monitorActivityStopped(event);
				break;
			case ACTIVITY_DESTROYED:
				_overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
				break;
			case FOLIO_OVERLAY_START:
				// Both overlay types are needed to look up the triggering overlay; otherwise the
				// event keeps the engagement type it came with.
				if (event.overlayType != null && event.triggeringOverlayType != null)
				{
					// A start caused by an inner overlay counts as that overlay's engagement.
					EngagementType engagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
					if (engagementType != null)
					{
						event.engagementType = engagementType;
					}
				}
				send(event);
				// Companion events (audio start) follow the start itself.
				if (event.overlayType != null)
				{
					_overlayTrackingMonitor.monitorOverlayStarted(event);
				}
				break;
			case FOLIO_OVERLAY_STOP:
				// The monitor sends the stop, made from the cached start, if it holds one.
				if (event.overlayType != null)
				{
					_overlayTrackingMonitor.monitorOverlayStopped(event);
				}
				break;
			case FOLIO_CONTENT_VIEW:
			case FOLIO_AD_VIEW:
				// Overlays of the stack or screen being left are stopped before the new view goes
				// out.
				if (event.folioFulfillmentId != null && event.stackId != null && event.screenId != null)
				{
					// All three ids are needed to tell which stack and screen is being left;
					// without them the view is sent with no overlay stops.
					_overlayTrackingMonitor.monitorContentView(event);
				}
				send(event);
				break;
			case FOLIO_VIDEO_START:
			case FOLIO_VIDEO_PAUSE:
			case FOLIO_VIDEO_RESUME:
			case FOLIO_VIDEO_STOP:
				// Video events are sent as returned by the video overlay monitor's
				// updateEventFromStart, not as they were received.
				send(_overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event));
				break;
			default:
				send(event);
				break;
		}
	}

	private void send(TrackEvent event)
	{
		// Checked on every send, including events the monitors hand back.
		if (event.eventTypes.get(0) == TrackEventType.APP_CLOSE)
		{
			// Overlays still running when the app closes are stopped first.
			_overlayTrackingMonitor.monitorAppClose(event);
		}

		// The page name serves as both the app state and the link name of the hit.
		String pageName = AnalyticsEventHelper.getOmniturePageName(event);

		DpsLog.d(DpsLogCategory.ANALYTICS, "Sending %s (%s)", pageName, event.getEventsString());

		// Every measurement setting is applied again from the event before each hit, since one
		// measurement object serves all events.
		_measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
		_measurement.setVisitorId(event.visitorId);
		_measurement.setCharSet(event.charSet);
		_measurement.setCurrencyCode(event.currencyCode);
		_measurement.setEvents(event.getEventsString());
		_measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
		_measurement.setAppState(pageName);
		_measurement.trackLink(event.url, pageName, LINK_TYPE, null, getContextData(event));
	}

	/**
	 * The event's values by field name; unset fields are left out.
	 */
	private static Hashtable<String, Object> getContextData(TrackEvent event)
	{
		// A new table for each hit, so no value carries over from one event to the next.
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// Worked out afresh for every hit: the monitors send cached start events again as stops.
		put(data, "eventContext", AnalyticsEventHelper.getEventContext(event));
		put(data, "publicationId", event.publicationId);
		put(data, "segmentId", event.segmentId);
		put(data, "folioName", event.folioName);
		put(data, "folioFulfillmentId", event.folioFulfillmentId);
		put(data, "stackId", event.stackId);
		put(data, "stackTitle", event.stackTitle);
		put(data, "screenId", event.screenId);
		put(data, "contentTitle", event.contentTitle);
		put(data, "contentType", event.contentType);
		put(data, "adTitle", event.adTitle);
		put(data, "overlayName", event.overlayName);
		put(data, "overlayType", event.overlayType);
		put(data, "engagementType", event.engagementType);
		put(data, "triggeringOverlayId", event.triggeringOverlayId);
		put(data, "triggeringOverlayType", event.triggeringOverlayType);
		put(data, "url", event.url);
		put(data, "urlDestination", event.urlDestination);
		put(data, "purchaseType", event.purchaseType);
		put(data, "productId", event.productId);
		put(data, "price", event.price);
		put(data, "subscriberId", event.subscriberId);
		put(data, "subscriberType", event.subscriberType);
		put(data, "errorType", event.errorType);
		put(data, "downloadState", event.downloadState);
		// Video name, length and offset are sent together, and only for events that name a video.
		if (event.videoName != null)
		{
			put(data, "videoName", event.videoName);
			put(data, "videoLength", event.videoLength);
			put(data, "videoOffset", event.videoOffset);
		}
		// Only non-negative times are sent, so a negative value keeps the key out while zero still
		// goes out.
		if (event.videoTimePlayed >= 0)
		{
			put(data, "videoTimePlayed", event.videoTimePlayed);
		}
		put(data, "orientation", event.orientation);
		put(data, "networkStatus", event.networkStatus);
		put(data, "distributionChannel", event.distributionChannel);
		put(data, "marketplace", event.marketplace);
		put(data, "viewerType", event.viewerType);
		put(data, "viewerVersion", event.viewerVersion);
		put(data, "applicationVersion", event.applicationVersion);
		put(data, "osVersion", event.osVersion);
		put(data, "custom1", event.custom1);
		put(data, "custom2", event.custom2);
		put(data, "custom3", event.custom3);
		put(data, "custom4", event.custom4);
		put(data, "custom5", event.custom5);
		put(data, "custom6", event.custom6);
		put(data, "custom7", event.custom7);
		put(data, "custom8", event.custom8);
		put(data, "custom9", event.custom9);
		put(data, "custom10", event.custom10);
		return data;
	}

	private static void put(Hashtable<String, Object> data, String key, Object value)
	{
		// Hashtable takes no nulls; labels such as AnalyticsOrientation.OTHER give null too.
		if (value != null && value.toString() != null)
		{
			// Values are sent as strings, so enums go out as their toString labels and numbers in
			// Java's default form, such as 5.0 for a double.
			data.put(key, value.toString());
		}
	}
}
