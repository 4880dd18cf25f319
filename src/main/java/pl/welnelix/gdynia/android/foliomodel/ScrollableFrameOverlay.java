package pl.welnelix.gdynia.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a scrollable region within an article, optionally showing scroll indicators as the user scrolls
 * through the content.
 */
public class ScrollableFrameOverlay extends BindableOverlay
{
	/**
	 * Indicates whether the vertical and horizontal scroll indicators are shown or not.
	 */
	public boolean showScrollIndicators;

	/**
	 * Indicates whether the container can scroll vertically or not (i.e. the contained content is taller than the
	 * container).
	 */
	public boolean allowVerticalScroll;

	/**
	 * Indicates whether the container can scroll horizontally or not (i.e. the contained content is wider than the
	 * container).
	 */
	public boolean allowHorizontalScroll;

	/**
	 * Indicates the bounds of the scrollable region in portrait orientation.
	 */
	public Rect portraitScrollableBounds;

	/**
	 * Indicates the bounds of the scrollable region in landscape orientation.
	 */
	public Rect landscapeScrollableBounds;

	/**
	 * Holds the delegate set of portrait overlay chunks.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;

	/**
	 * Holds the delegate set of landscape overlay chunks.
	 */
	public Overlay[][][] landscapeOverlayChunkGrid;

	/**
	 * Final and created empty; children are added, not replaced.
	 */
	public final List<Overlay> portraitChildren;

	public final List<Overlay> landscapeChildren;

	/**
	 * Creates a scrollable frame overlay with the specified ID.
	 */
	public ScrollableFrameOverlay(String id)
	{
		super(id);

		this.showScrollIndicators = true;
		this.allowVerticalScroll = false;
		this.allowHorizontalScroll = false;

		// Null scrollable bounds mean none were given; chunk grids are also left null.
		this.portraitScrollableBounds = null;
		this.landscapeScrollableBounds = null;

		this.portraitChildren = new ArrayList<Overlay>();
		this.landscapeChildren = new ArrayList<Overlay>();
	}
}
