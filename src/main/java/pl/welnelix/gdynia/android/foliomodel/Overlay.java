package pl.welnelix.gdynia.android.foliomodel;

import android.graphics.Rect;

/**
 * Encapsulates the basics of an overlay.
 */
public abstract class Overlay
{
	/**
	 * Indicates the overlay ID.
	 */
	public String id;

	/**
	 * Indicates the intended bounds of this overlay in portrait orientation.
	 */
	public Rect portraitBounds;

	/**
	 * Indicates the intended bounds of this overlay in landscape orientation.
	 */
	public Rect landscapeBounds;

	/**
	 * Indicates content description for this overlay, to be used for the Viewer automation.
	 */
	public String contentDescriptionForAutomation;

	/**
	 * Protected so only subclasses can create overlays; the id is stored as given, including null.
	 */
	protected Overlay(String id)
	{
		this.id = id;
	}
}
