package pl.welnelix.gdynia.android.analytics.overlays;

import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.model.Article;

/**
 * This class is responsible for tracking overlay start. It's meant to track the overlays which may be
 * called several times without being stopped. Start is tracked only once until the overlay is stopped.
 */
public class OverlayStartTracker extends OverlayTracker
{
	/**
	 * True between a tracked start and the next tracked stop. While it is true, further starts are
	 * dropped.
	 */
	private boolean _isStartAlreadyTracked;

	/**
	 * Needed as base constructor only.
	 * @param overlay
	 * @param article
	 * @param overlayType
	 */
	public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType)
	{
		super(overlay, article, overlayType);
	}

	@Override
	public void trackStart(boolean isAutoStarted)
	{
		// Repeated start calls before a stop send nothing, so only the first start reaches the
		// base class and its parent chain.
		if (_isStartAlreadyTracked == false)
		{
			_isStartAlreadyTracked = true;
			super.trackStart(isAutoStarted);
		}
	}
	
	@Override
	public void trackStop()
	{
		// A stop with no tracked start is ignored, so stop events never outnumber start events.
		if (_isStartAlreadyTracked == true)
		{
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}
	
	public boolean isStartAlreadyTracked()
	{
		return _isStartAlreadyTracked;
	}

	/**
	 * Lets callers change the start/stop pairing state without sending an event.
	 */
	public void setStartAlreadyTracked(boolean isStartAlreadyTracked)
	{
		this._isStartAlreadyTracked = isStartAlreadyTracked;
	}
}
