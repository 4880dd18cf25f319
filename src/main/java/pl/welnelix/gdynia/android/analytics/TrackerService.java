/*
 * Builds analytics TrackEvents in layers, then dispatches them. createEvent adds device and store
 * context, createFolioEvent adds the current folio, and createOverlayEvent adds article and
 * screen, before dispatch forwards the event to OmnitureTracker. The current folio, article and
 * screen are shared state: setFolio, setArticleInformation and trackFolioContentView write them,
 * and position events read them, so those methods are synchronized on this object. The same lock
 * guards the video timing maps and the recreated flag set by ActivityTracker. Position events are
 * meaningful once the folio, then the article, then a screen view have been reported.
 */
package pl.welnelix.gdynia.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.PreferencesService;

/**
 * Builds the analytics events of the app and hands them to OmnitureTracker while tracking is
 * enabled. Every event carries the device, viewer and store context; folio events also carry the
 * folio and article last set through setFolio and setArticleInformation (the current position).
 *
 * Tracking is enabled unless the app asks for consent (setting Analytics/ShowOptInDialog): then
 * only once the user has said yes (preference key_analyticsEnabled). Changes of that answer go out
 * on the tracker-enabled signal.
 */
@Singleton
public class TrackerService
{
	private final Context _appContext;
	private final SettingsService _settingsService;
	private final PreferencesService _preferencesService;
	private final DeviceUtils _deviceUtils;
	private final NetworkUtils _networkUtils;
	private final OmnitureTracker _omnitureTracker;
	/**
	 * Dispatched with the new enabled value only when the consent preference changes, not when
	 * settings change.
	 */
	private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;
	/**
	 * Resolved once, so the listener compares keys without a resource lookup on each change.
	 */
	private final String _trackerEnabledKey;

	/**
	 * Held here because SharedPreferences keeps its listeners weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener;

	// Current folio
	private String _folioId = null;
	/**
	 * _issueId goes out as folioName and _folioId as folioFulfillmentId.
	 */
	private String _issueId = null;
	private PurchaseType _purchaseType = null;
	private String _subscriberId = null;
	private String _subscriberType = null;
	private SupportedOrientations _folioOrientations = null;

	// Current article and screen; -1 while none is known
	private String _articleTitle = null;
	private boolean _isAd = false;
	/**
	 * -1 also makes createOverlayEvent leave stackId or screenId out of the event.
	 */
	private int _stackIndex = -1;
	private LayoutType _layoutType = null;
	private int _screenIndex = -1;

	/**
	 * Starts false; only ActivityTracker's pause and destroy callbacks for folio activities change
	 * it.
	 */
	private boolean _folioActivityRecreated = false;

	/**
	 * Progress at the last start or resume of each playing video, and the time played so far, in
	 * milliseconds, by overlay name.
	 */
	private final Map<String, Integer> _videoPlayProgress = new HashMap<String, Integer>();
	private final Map<String, Integer> _videoTimePlayed = new HashMap<String, Integer>();

	@Inject
	public TrackerService(MainApplication application, SettingsService settingsService,
			PreferencesService preferencesService, SignalFactory signalFactory, DeviceUtils deviceUtils,
			NetworkUtils networkUtils, OmnitureTracker omnitureTracker)
	{
		_appContext = application;
		_settingsService = settingsService;
		_preferencesService = preferencesService;
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_omnitureTracker = omnitureTracker;
		_trackerEnabledSignal = signalFactory.createSignal();
		_trackerEnabledKey = application.getString(R.string.key_analyticsEnabled);

		_preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				if (_trackerEnabledKey.equals(key))
				{
					// Recomputed through getTrackerEnabled instead of being read from the
					// preference, so the opt-in setting still decides: with consent not asked, the
					// signal carries true.
					boolean enabled = getTrackerEnabled();
					DpsLog.i(DpsLogCategory.ANALYTICS, "Tracking %s", enabled ? "enabled" : "disabled");
					_trackerEnabledSignal.dispatch(enabled);
				}
			}
		};
		_preferencesService.registerOnChangedListener(_preferenceListener);

		// The lifecycle callbacks feed start, stop and folio-destroy events, and these reach
		// OmnitureTracker only while tracking is enabled because they go through dispatch.
		application.registerActivityLifecycleCallbacks(new ActivityTracker());

		// This service is made on first use, so the activity on screen may have started before.
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			// Only this one activity is replayed; others that started earlier and are still
			// running get no start event.
			dispatch(createActivityEvent(TrackEventType.ACTIVITY_START, currentActivity));
		}
	}

	/**
	 * Read fresh on every call, so changes to the setting or the preference apply without a
	 * restart.
	 */
	public boolean getTrackerEnabled()
	{
		Boolean askForConsent = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		if (askForConsent != null && askForConsent)
		{
			// With consent asked, a missing preference counts as no, so nothing is sent until the
			// user opts in.
			return _preferencesService.getBoolean(R.string.key_analyticsEnabled, false);
		}
		// An absent or false opt-in setting means tracking is always on, and the preference is
		// then ignored.
		return true;
	}

	public Signal<Boolean> getTrackerEnabledSignal()
	{
		return _trackerEnabledSignal;
	}

	/**
	 * Whether the folio activity last paused or destroyed was so for a configuration change, that
	 * is, whether it is about to come back for the same folio.
	 */
	public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration()
	{
		// Synchronized because ActivityTracker writes the flag from its lifecycle callbacks.
		return _folioActivityRecreated;
	}

	/**
	 * Makes the folio current; no article is current until setArticleInformation.
	 */
	public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType, SupportedOrientations supportedOrientations)
	{
		_folioId = folioId;
		_issueId = issueId;
		_purchaseType = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_folioOrientations = supportedOrientations;
		// The previous folio's article and screen are cleared, so position events of the new folio
		// never carry them.
		_articleTitle = null;
		_isAd = false;
		_stackIndex = -1;
		_layoutType = null;
		_screenIndex = -1;
	}

	/**
	 * Makes the article current; no screen is current until trackFolioContentView.
	 */
	public synchronized void setArticleInformation(String title, boolean isAd, int stackIndex, LayoutType layoutType)
	{
		_articleTitle = title;
		_isAd = isAd;
		_stackIndex = stackIndex;
		_layoutType = layoutType;
		_screenIndex = -1;
	}

	public synchronized void trackFolioContentView(int screenIndex)
	{
		_screenIndex = screenIndex;
		// The current article's ad flag picks the event type. OmnitureTracker uses these views to
		// stop the overlays of the screen being left.
		dispatch(createPositionEvent(_isAd ? TrackEventType.FOLIO_AD_VIEW : TrackEventType.FOLIO_CONTENT_VIEW));
	}

	public synchronized void trackFolioEndOfArticleReached()
	{
		// Uses the current position; if no screen has been viewed yet, the event has no screenId.
		dispatch(createPositionEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED));
	}

	public void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId,
			String folioId, String issueId, String price, String priceAmountMicros, String priceCurrencyCode)
	{
		// Not synchronized: purchase events use only their arguments and createEvent's context,
		// none of the current position fields.
		dispatch(createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, price, priceAmountMicros,
				priceCurrencyCode));
	}

	public void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId,
			String folioId, String issueId, String price, String priceAmountMicros, String priceCurrencyCode,
			String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3,
			String custom4, String custom5, String custom6, String custom7, String custom8, String custom9,
			String custom10)
	{
		TrackEvent event = createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, price,
				priceAmountMicros, priceCurrencyCode);
		setExtras(event, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5, custom6, custom7,
				custom8, custom9, custom10);
		dispatch(event);
	}

	public void trackCustom(TrackEventType eventType, String productId, String folioManifestId, String purchasePrice,
			String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3,
			String custom4, String custom5, String custom6, String custom7, String custom8, String custom9,
			String custom10)
	{
		TrackEvent event = createEvent(eventType);
		// Empty strings from the page become null, so OmnitureTracker's put leaves those keys out
		// of the hit.
		event.productId = Strings.emptyToNull(productId);
		event.folioName = Strings.emptyToNull(folioManifestId);
		// The formatted price is parsed by the helper; unlike createPurchaseEvent, no currency
		// code is derived here.
		event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(Strings.emptyToNull(purchasePrice));
		setExtras(event, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5, custom6, custom7,
				custom8, custom9, custom10);
		dispatch(event);
	}

	public void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType)
	{
		// Download events name their folio through the arguments rather than the current folio,
		// and carry no stack or screen.
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType,
				subscriberId, subscriberType);
		event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
		dispatch(event);
	}

	public void trackFolioDownloadResume(String folioId)
	{
		TrackEvent event = createEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
		// A resume carries only the folio id, with no issue, purchase or subscriber details.
		event.folioFulfillmentId = folioId;
		dispatch(event);
	}

	public void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType)
	{
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType,
				subscriberId, subscriberType);
		event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
		dispatch(event);
	}

	public void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType)
	{
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
		event.errorType = errorType;
		event.downloadState = AnalyticsFolioDownloadPathingState.FAILED;
		dispatch(event);
	}

	public void trackFolioDownloadCancelled(Folio folio)
	{
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio);
		event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
		dispatch(event);
	}

	public void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType)
	{
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
		event.errorType = errorType;
		// The pathing states include one of the same label for each error type.
		event.downloadState = AnalyticsFolioDownloadPathingState.fromString(errorType.toString());
		dispatch(event);
	}

	public void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState state)
	{
		// The caller chooses which pause state is reported.
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
		event.downloadState = state;
		dispatch(event);
	}

	/**
	 * A hyperlink or navigation overlay started by the user on the current screen.
	 */
	public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType)
	{
		TrackEvent event = createPositionEvent(TrackEventType.FOLIO_OVERLAY_START);
		// The overlay id is sent in the overlayName slot.
		event.overlayName = overlayId;
		event.overlayType = overlayType;
		event.engagementType = EngagementType.USER_INITIATED;
		dispatch(event);
	}

	/**
	 * A link opened by the user. Links of the app itself, or opened outside a folio, are app
	 * events; others are folio events at the current position.
	 */
	public synchronized void trackURLClicks(String url, UrlDestination urlDestination, String origin,
			OverlayType overlayType)
	{
		TrackEvent event;
		// Before any folio is set, even a link from a folio overlay counts as an app click,
		// because there is no position to attach.
		if (overlayType == OverlayType.APPLICATION || _folioId == null)
		{
			event = createEvent(TrackEventType.APP_URL_CLICK);
		}
		else
		{
			event = createPositionEvent(TrackEventType.FOLIO_URL_CLICK);
		}
		event.url = url;
		event.urlDestination = urlDestination;
		// The origin is sent in the overlayName slot.
		event.overlayName = origin;
		event.overlayType = overlayType;
		dispatch(event);
	}

	/**
	 * An overlay coming into view is not an event of its own: there is no event type for it, and
	 * the start that may follow is tracked by trackFolioOverlayStarted. It is only logged.
	 */
	public void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex)
	{
		DpsLog.d(DpsLogCategory.ANALYTICS, "Overlay %s (%s) in view at stack %d, screen %d", overlayName, overlayType,
				stackIndex, screenIndex);
	}

	public synchronized void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex,
			int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType)
	{
		TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType, stackIndex,
				screenIndex);
		// The caller's engagement and trigger details let OmnitureTracker credit the start to the
		// triggering overlay's engagement.
		event.engagementType = engagementType;
		event.triggeringOverlayId = triggeringOverlayId;
		event.triggeringOverlayType = triggeringOverlayType;
		dispatch(event);
	}

	/**
	 * OmnitureTracker sends the stop from the overlay's start on record, so the position is the
	 * start's.
	 */
	public synchronized void trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
	{
		// Only overlayName and overlayType need to match the start on record; the start's position
		// takes the place of the one filled in here.
		TrackEvent event = createPositionEvent(TrackEventType.FOLIO_OVERLAY_STOP);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		dispatch(event);
	}

	/**
	 * Times are the player's, in milliseconds: the video's length and the position playback starts
	 * from.
	 */
	public synchronized void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex,
			int videoLength, int videoOffset)
	{
		// Playback is recorded as starting from the given offset and the time played is reset, so
		// a restarted video counts from zero.
		_videoPlayProgress.put(overlayName, videoOffset);
		_videoTimePlayed.put(overlayName, 0);
		TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, stackIndex, screenIndex,
				videoOffset);
		// Milliseconds become seconds: a length of 90500 is sent as 90.5.
		event.videoLength = videoLength / 1000.0;
		dispatch(event);
	}

	public synchronized void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex,
			int videoOffset)
	{
		// Adds the last played stretch before the stop is built: started at 2000 and stopped at
		// 7000 gives 5000 ms, sent as 5.0.
		addTimePlayed(overlayName, videoOffset);
		TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, stackIndex, screenIndex,
				videoOffset);
		// remove ends this video's bookkeeping; a stop with no earlier start finds nothing and
		// sends no time played.
		Integer timePlayed = _videoTimePlayed.remove(overlayName);
		if (timePlayed != null)
		{
			event.videoTimePlayed = timePlayed / 1000.0;
		}
		dispatch(event);
	}

	public synchronized void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex,
			int videoOffset)
	{
		addTimePlayed(overlayName, videoOffset);
		TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, stackIndex, screenIndex,
				videoOffset);
		// get rather than remove: the total keeps growing across pauses and resumes until the
		// stop.
		Integer timePlayed = _videoTimePlayed.get(overlayName);
		if (timePlayed != null)
		{
			event.videoTimePlayed = timePlayed / 1000.0;
		}
		dispatch(event);
	}

	public synchronized void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex,
			int videoOffset)
	{
		// A resume only opens a new stretch and its event carries no time played. Start at 2000,
		// pause at 7000, resume at 7000 and stop at 10000 give 5000 plus 3000, so 8000 ms in all.
		_videoPlayProgress.put(overlayName, videoOffset);
		dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, stackIndex, screenIndex, videoOffset));
	}

	/**
	 * Adds the time played since the last start or resume; a video not playing adds nothing.
	 */
	private void addTimePlayed(String overlayName, int videoOffset)
	{
		// remove closes the stretch, so a second pause or stop without a resume in between adds
		// nothing.
		Integer playedFrom = _videoPlayProgress.remove(overlayName);
		// A backward seek, with the offset at or below the stretch start, adds nothing rather than
		// a negative time.
		if (playedFrom != null && videoOffset > playedFrom)
		{
			Integer timePlayed = _videoTimePlayed.get(overlayName);
			_videoTimePlayed.put(overlayName, (timePlayed == null ? 0 : timePlayed) + videoOffset - playedFrom);
		}
	}

	private void dispatch(TrackEvent event)
	{
		// Checked for each event against the current setting and preference, so a consent change
		// takes effect on the next event.
		if (getTrackerEnabled())
		{
			_omnitureTracker.trackEvent(event);
		}
	}

	/**
	 * An event with the device, viewer and store context only.
	 */
	private TrackEvent createEvent(TrackEventType eventType)
	{
		TrackEvent event = new TrackEvent(eventType);
		// An empty account id becomes null and is left out of the hit.
		event.publicationId = Strings.emptyToNull(_settingsService.getString("AccountId"));
		event.reportSuiteId = _settingsService.getString("Analytics/ReportSuiteIds");
		event.trackerServer = _settingsService.getString("Analytics/TrackingServer");
		event.visitorId = _deviceUtils.getDeviceId();
		event.viewerVersion = MainApplication.VIEWER_VERSION.toString();
		event.applicationVersion = _deviceUtils.getMarketingVersion();
		event.osVersion = Build.VERSION.RELEASE;
		event.charSet = "UTF-8";
		event.orientation = getCurrentOrientation();
		event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		// The installer package of this app selects the distribution channel.
		event.distributionChannel = AnalyticsMarketPlace.getDistributionChannel(
				_appContext.getPackageManager().getInstallerPackageName(_appContext.getPackageName()));
		event.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
		// A debuggable build reports DEVELOPMENT; any other build reports DISTRIBUTION.
		event.viewerType = (_appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
				? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;
		return event;
	}

	/**
	 * An event of the current folio, with the orientation as the folio allows it.
	 */
	private TrackEvent createFolioEvent(TrackEventType eventType)
	{
		TrackEvent event = createEvent(eventType);
		event.folioFulfillmentId = _folioId;
		event.folioName = _issueId;
		event.purchaseType = _purchaseType;
		event.subscriberId = _subscriberId;
		event.subscriberType = _subscriberType;
		event.folioSupportedOrientations = _folioOrientations;
		// The device orientation goes through the helper together with the folio's supported
		// orientations, which may change the value that is sent.
		event.orientation = AnalyticsEventHelper.getOrientationForFolio(_folioOrientations, event.orientation);
		return event;
	}

	/**
	 * An event of the current folio, article and screen.
	 */
	private TrackEvent createPositionEvent(TrackEventType eventType)
	{
		// -1 for either index leaves that id out, as it is before an article or screen is known.
		return createOverlayEvent(eventType, null, null, _stackIndex, _screenIndex);
	}

	/**
	 * An event of the current folio at the given article and screen; -1 leaves either out.
	 */
	private TrackEvent createOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType,
			int stackIndex, int screenIndex)
	{
		TrackEvent event = createFolioEvent(eventType);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		if (stackIndex >= 0)
		{
			event.stackId = String.valueOf(stackIndex);
			// Titles and layout come from the current article only when the index is its stack; an
			// overlay on another stack gets just the stack id.
			if (stackIndex == _stackIndex)
			{
				event.stackTitle = _articleTitle;
				event.contentTitle = _articleTitle;
				event.folioLayoutType = _layoutType;
				if (_isAd)
				{
					// An ad's title fills adTitle as well as the stack and content titles.
					event.adTitle = _articleTitle;
				}
			}
		}
		if (screenIndex >= 0)
		{
			event.screenId = String.valueOf(screenIndex);
		}
		return event;
	}

	private TrackEvent createVideoEvent(TrackEventType eventType, String overlayName, int stackIndex, int screenIndex,
			int videoOffset)
	{
		TrackEvent event = createOverlayEvent(eventType, overlayName, OverlayType.VIDEO, stackIndex, screenIndex);
		// For video events the overlay name also serves as the video name, and the overlay type is
		// always VIDEO.
		event.videoName = overlayName;
		// Offset in seconds: 12345 ms becomes 12.345.
		event.videoOffset = videoOffset / 1000.0;
		return event;
	}

	private TrackEvent createPurchaseEvent(TrackEventType eventType, PurchaseType purchaseType, String productId,
			String folioId, String issueId, String price, String priceAmountMicros, String priceCurrencyCode)
	{
		TrackEvent event = createEvent(eventType);
		event.purchaseType = purchaseType;
		event.productId = Strings.emptyToNull(productId);
		event.folioFulfillmentId = Strings.emptyToNull(folioId);
		event.folioName = Strings.emptyToNull(issueId);
		// The store's micros are exact; a formatted price is read as well as it can be.
		if (!Strings.isNullOrEmpty(priceAmountMicros))
		{
			event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
		}
		else
		{
			event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(Strings.emptyToNull(price));
		}
		// Currency follows the same order: the store's code when given, otherwise derived from the
		// formatted price, otherwise left unset.
		if (!Strings.isNullOrEmpty(priceCurrencyCode))
		{
			event.currencyCode = priceCurrencyCode;
		}
		else if (!Strings.isNullOrEmpty(price))
		{
			event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
		}
		return event;
	}

	private TrackEvent createDownloadEvent(TrackEventType eventType, String folioId, String issueId,
			PurchaseType purchaseType, String subscriberId, String subscriberType)
	{
		TrackEvent event = createEvent(eventType);
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;
		event.purchaseType = purchaseType;
		event.subscriberId = subscriberId;
		event.subscriberType = subscriberType;
		return event;
	}

	private TrackEvent createDownloadEvent(TrackEventType eventType, Folio folio)
	{
		// The folio's download entitlement type is mapped to the purchase type through
		// PurchaseType.getPurchaseType.
		return createDownloadEvent(eventType, folio.getId(), folio.getIssueId(),
				PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
				folio.getSubscriberType());
	}

	/**
	 * The page's own values; the page sends "" for those it doesn't have.
	 */
	private static void setExtras(TrackEvent event, String screenId, String stackId, String stackTitle,
			String custom1, String custom2, String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10)
	{
		// These overwrite the event's position fields, with null when empty; the purchase and
		// custom events that call this have none set before.
		event.screenId = Strings.emptyToNull(screenId);
		event.stackId = Strings.emptyToNull(stackId);
		event.stackTitle = Strings.emptyToNull(stackTitle);
		event.custom1 = Strings.emptyToNull(custom1);
		event.custom2 = Strings.emptyToNull(custom2);
		event.custom3 = Strings.emptyToNull(custom3);
		event.custom4 = Strings.emptyToNull(custom4);
		event.custom5 = Strings.emptyToNull(custom5);
		event.custom6 = Strings.emptyToNull(custom6);
		event.custom7 = Strings.emptyToNull(custom7);
		event.custom8 = Strings.emptyToNull(custom8);
		event.custom9 = Strings.emptyToNull(custom9);
		event.custom10 = Strings.emptyToNull(custom10);
	}

	/**
	 * The display's rotation away from its natural position tells the flipped orientations.
	 */
	private AnalyticsOrientation getCurrentOrientation()
	{
		// The default display's rotation is read again each time an event is built.
		int rotation = ((WindowManager) _appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		// Rotations of 180 or 270 degrees from the natural position count as flipped; 0 and 90 do
		// not.
		boolean flipped = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		switch (_appContext.getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
				return flipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
			case Configuration.ORIENTATION_LANDSCAPE:
				return flipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
			default:
				return AnalyticsOrientation.OTHER;
		}
	}

	private TrackEvent createActivityEvent(TrackEventType eventType, Activity activity)
	{
		TrackEvent event = createEvent(eventType);
		event.activity = activity;
		event.activityClassName = activity.getClass().getName();
		// Read when the event is built, this flag tells whether the start or stop is part of a
		// configuration change.
		event.isChangingConfigurations = activity.isChangingConfigurations();
		return event;
	}

	/**
	 * Feeds the app start/close and folio-closing tracking from the activities' lifecycles.
	 */
	private class ActivityTracker implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			// Goes through dispatch, so nothing reaches the monitors while tracking is disabled.
			dispatch(createActivityEvent(TrackEventType.ACTIVITY_START, activity));
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			// Only folio activities are watched for recreation; pauses of other activities leave
			// the flag as it was.
			if (activity instanceof FolioActivity)
			{
				// This is the same lock as isFolioActivityRecreatedDueToChangingConfiguration, so
				// readers see the latest write.
				synchronized (TrackerService.this)
				{
					_folioActivityRecreated = activity.isChangingConfigurations();
				}
			}
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			// Stops are dispatched for every activity, folio or not.
			dispatch(createActivityEvent(TrackEventType.ACTIVITY_STOP, activity));
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			if (activity instanceof FolioActivity)
			{
				// Read outside the lock; only the write to the shared flag needs it.
				boolean recreated = activity.isChangingConfigurations();
				synchronized (TrackerService.this)
				{
					_folioActivityRecreated = recreated;
				}
				// When destroyed for a configuration change, the folio's overlays are left
				// running, so no ACTIVITY_DESTROYED goes out.
				if (!recreated)
				{
					// The folio's overlays end with its activity.
					dispatch(createActivityEvent(TrackEventType.ACTIVITY_DESTROYED, activity));
				}
			}
		}
	}
}
