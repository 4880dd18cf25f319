/*
 * Carries one analytics hit as a mutable set of public fields that callers fill in directly before
 * it is reported. An event holds an ordered list of event types; the first entry names the event,
 * and getEventsString turns the whole list into a comma-separated key string. Two static copy
 * helpers start a new event of another type from an existing one. One copies only the shared
 * session and device context; the other also copies the content, purchase, video and custom
 * fields.
 */
package pl.welnelix.gdynia.android.analytics;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;

public class TrackEvent
{

	public String folioName;

	public String publicationId;
	public String folioFulfillmentId;
	public String reportSuiteId;
	public String segmentId;
	public String visitorId;
	public String contentTitle;
	public String overlayName;
	public OverlayType overlayType;
	public String stackId;
	public String stackTitle;
	public String screenId;
	public String trackerServer;

	public String downloadSource;
	public String sharingMode;
	public String url;
	public String broker;

	public String viewerVersion;
	public String applicationVersion;
	public String osVersion;
	public String charSet;
	public String currencyCode;

	public String triggeringOverlayId;
	public OverlayType triggeringOverlayType;

	public AnalyticsOrientation orientation;
	public NetworkStatus networkStatus;

	public PurchaseType purchaseType;
	public String price;
	public ViewerType viewerType;

	/**
	 * Starts at -1 rather than 0; nothing in this class changes it, and neither duplicate helper
	 * copies it.
	 */
	public double videoTimePlayed = -1;
	public String videoName;
	public double videoLength;
	public double videoOffset;
	public LayoutType folioLayoutType;
	public SupportedOrientations folioSupportedOrientations;
	public AnalyticsMarketPlace distributionChannel;

	public boolean isChangingConfigurations;
	public Activity activity;
	public String activityClassName;
	public String eventContext;
	public String startupSource;
	public String pushNotificationId;
	public String pushNotificationType;
	public EngagementType engagementType;

	public AnalyticsFolioDownloadErrorType errorType;
	public AnalyticsFolioDownloadPathingState downloadState;

	public String contentType;
	/**
	 * Defaults to 1 and neither duplicate helper copies it, so a copy always starts at 1.
	 */
	public int units = 1;
	public UrlDestination urlDestination;
	public String subscriberId;
	public String subscriberType;
	public AnalyticsMarketPlace marketplace;
	public String adTitle;

	public String productId;

	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;
	
	/**
	 * Never empty, because the constructor adds the primary type; getName and getEventsString rely
	 * on that.
	 */
	public List<TrackEventType> eventTypes = new LinkedList<TrackEventType>();

	public TrackEvent(TrackEventType event)
	{
		eventTypes.add(event);
	}
	
	public String getName()
	{
		// Uses the display name of the first type, e.g. FOLIO_CONTENT_VIEW gives "Content View".
		return eventTypes.get(0).toString();
	}
	
	/**
	 * Joins each type's key with commas, e.g. [APP_START, FOLIO_CONTENT_VIEW] gives
	 * "event1,event2". If any type is a purchase start or complete, "purchase" is appended
	 * instead, e.g. [FOLIO_PURCHASE_START] gives "event6,purchase".
	 */
	public String getEventsString()
	{
		StringBuffer eventBuffer = new StringBuffer();
		boolean eventWithPurchaseFound = false;
		for (TrackEventType eventType : eventTypes)
		{
			eventBuffer.append(eventType.getKey());
			eventBuffer.append(",");
			eventWithPurchaseFound = eventWithPurchaseFound
					|| (eventType == TrackEventType.FOLIO_PURCHASE_START) || (eventType == TrackEventType.FOLIO_PURCHASE_COMPLETE);
		}
		if (!eventWithPurchaseFound)
		{
			// Drops the trailing comma; the list always has an entry, so the buffer holds at least
			// "event0," here.
			return eventBuffer.substring(0, eventBuffer.length() - 1);
		}
		else
		{
			// The trailing comma stays and serves as the separator before "purchase".
			return eventBuffer.append("purchase").toString();
		}
	}

	/**
	 * Copies only the visitor, version, orientation, network, channel, currency, charset,
	 * report-suite and tracker-server context. The new event lists just newEventType, not the
	 * source's extra types, and every folio, overlay, video and custom field stays at its default.
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent event, TrackEventType newEventType)
	{
		TrackEvent newEvent = new TrackEvent(newEventType);
		newEvent.publicationId = event.publicationId;
		newEvent.segmentId = event.segmentId;
		newEvent.visitorId = event.visitorId;
		newEvent.viewerVersion = event.viewerVersion;
		newEvent.applicationVersion = event.applicationVersion;
		newEvent.osVersion = event.osVersion;
		newEvent.orientation = event.orientation;
		newEvent.networkStatus = event.networkStatus;
		newEvent.distributionChannel = event.distributionChannel;
		newEvent.marketplace = event.marketplace;
		newEvent.viewerType = event.viewerType;
		newEvent.currencyCode = event.currencyCode;
		newEvent.charSet = event.charSet;
		newEvent.reportSuiteId = event.reportSuiteId;
		newEvent.trackerServer = event.trackerServer;

		return newEvent;
	}

	/**
	 * Still leaves triggeringOverlayId, triggeringOverlayType, videoTimePlayed, units, productId,
	 * folioLayoutType, folioSupportedOrientations, activity, activityClassName and
	 * isChangingConfigurations at their defaults, so set those on the copy if the new event needs
	 * them.
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType newEventType)
	{
		TrackEvent newEvent = duplicateEventWithBasicProperties(event, newEventType);

		newEvent.folioFulfillmentId = event.folioFulfillmentId;
		newEvent.stackId = event.stackId;
		newEvent.screenId = event.screenId;
		newEvent.contentTitle = event.contentTitle;
		newEvent.overlayName = event.overlayName;
		newEvent.overlayType = event.overlayType;
		newEvent.eventContext = event.eventContext;

		newEvent.folioName = event.folioName;
		newEvent.adTitle = event.adTitle;
		newEvent.contentType = event.contentType;
		newEvent.stackTitle = event.stackTitle;
		newEvent.purchaseType = event.purchaseType;

		newEvent.subscriberId = event.subscriberId;
		newEvent.subscriberType = event.subscriberType;

		newEvent.errorType = event.errorType;
		newEvent.downloadState = event.downloadState;

		newEvent.sharingMode = event.sharingMode;

		newEvent.videoName = event.videoName;
		newEvent.url = event.url;
		newEvent.urlDestination = event.urlDestination;
		newEvent.videoLength = event.videoLength;
		newEvent.videoOffset = event.videoOffset;

		newEvent.broker = event.broker;
		newEvent.price = event.price;

		newEvent.custom1 = event.custom1;
		newEvent.custom2 = event.custom2;
		newEvent.custom3 = event.custom3;
		newEvent.custom4 = event.custom4;
		newEvent.custom5 = event.custom5;
		newEvent.custom6 = event.custom6;
		newEvent.custom7 = event.custom7;
		newEvent.custom8 = event.custom8;
		newEvent.custom9 = event.custom9;
		newEvent.custom10 = event.custom10;

		newEvent.startupSource = event.startupSource;
		newEvent.pushNotificationId = event.pushNotificationId;
		newEvent.engagementType = event.engagementType;
		newEvent.pushNotificationType = event.pushNotificationType;
		newEvent.downloadSource = event.downloadSource;
		
		return newEvent;
	}

}
