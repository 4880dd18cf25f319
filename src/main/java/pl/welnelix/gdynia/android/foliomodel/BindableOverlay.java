package pl.welnelix.gdynia.android.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all overlays capable of having script bindings added to them
 */
public abstract class BindableOverlay extends Overlay
{
	/**
	 * Final and created empty, so bindings are added to this list rather than replaced.
	 */
	public final List<IOverlayBinding> bindings;

	public BindableOverlay(String id)
	{
		super(id);

		this.bindings = new ArrayList<IOverlayBinding>();
	}
}
