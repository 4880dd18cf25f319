/*
 * Reports an overlay's view, start and stop to the TrackerService. Each event is tagged with the
 * overlay id, its type, the article index and the screen the overlay lies on. A user-initiated
 * start is also passed up the chain of parent trackers set through setParent, and each parent
 * sends its own start naming the inner overlay that caused it. Own events can be switched off with
 * setOwnTrackingEnabled, while forwarding to parents still happens.
 */
package pl.welnelix.gdynia.android.analytics.overlays;

import android.graphics.Rect;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.EngagementType;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.model.Article;

public class OverlayTracker 
{
	@Inject
	protected TrackerService _trackerService;

	@Inject
	FolioViewUtils _folioViewUtils;

	protected String _overlayName;
	protected OverlayType _overlayType;
	protected boolean _ownTrackingEnabled;
	/**
	 * Null for a top-level overlay, which ends the upward chain of triggered starts.
	 */
	protected OverlayTracker _parent;
	protected int _stackIndex;
	protected int _screenIndex;

	public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType)
	{
		_overlayName = overlay.id;
		_overlayType = overlayType;
		_ownTrackingEnabled = true;
		_stackIndex = article.getIndex();

		// Must come before computeScreenIndex, which reads the injected _folioViewUtils and would
		// find it null otherwise.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_screenIndex = computeScreenIndex(overlay, article);
	}

	/**
	 * Computes the screen of the article on which the overlay's center lies.
	 * Returns 0 for smoothscrolling articles and -1 when the overlay bounds are unknown.
	 * @param overlay
	 * @param article
	 */
	protected int computeScreenIndex(Overlay overlay, Article article)
	{
		int result = 0;

		if (_folioViewUtils.isCurrentArticleSmoothscrolling(article) == false)
		{
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
			Dimension currentFolioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
			
			if (overlayBounds == null)
			{
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				result = -1;
			}
			else if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL)
			{
				// Integer division picks the screen: with a folio height of 1024 and a center at y
				// 2500, 2500 / 1024 gives screen 2.
				result = overlayBounds.centerY() / currentFolioDimensions.height;
			}
			else
			{
				result = overlayBounds.centerX() / currentFolioDimensions.width;
			}
		}

		return result;
	}

	/**
	 * Sends view tracking event.
	 */
	public void trackView()
	{
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}

	/**
	 * Sends a user-initiated start event for this overlay, triggered by the given inner overlay,
	 * and passes it on up the parent chain.
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String overlayId, OverlayType overlayType)
	{
		doOwnTrackStart(false, overlayId, overlayType);

		if (_parent != null)
		{
			// The innermost overlay's id and type are passed on unchanged, so every ancestor names
			// the same triggering overlay rather than its direct child.
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(overlayId, overlayType);
		}
	}

	/**
	 * Sends user or autoplay started tracking event.
	 */
	public void trackStart(boolean isAutoStarted)
	{
		doOwnTrackStart(isAutoStarted, null, null);

		// Only user starts go up the chain; an auto start reports this overlay alone. The parent
		// receives this overlay's id and type as the trigger.
		if (_parent != null && isAutoStarted == false)
		{
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
		}
	}

	protected void doOwnTrackStart(boolean isAutoStarted, String triggeringOverlayId, OverlayType triggeringOverlayType)
	{
		// When disabled, no own start event is sent, but both callers still forward to the parent.
		if (_ownTrackingEnabled == true)
		{
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
					isAutoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, triggeringOverlayId, triggeringOverlayType);
		}
	}

	/**
	 * Sends stopped tracking event.
	 */
	public void trackStop()
	{
		if (_ownTrackingEnabled == true)
		{
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}

	public void setParent(OverlayTracker parent)
	{
		_parent = parent;
	}
	
	public void setOwnTrackingEnabled(boolean trackingEnabled)
	{
		_ownTrackingEnabled = trackingEnabled;
	}
}
