package pl.welnelix.gdynia.android.folioview.gesture;

/**
 * Override visibility of a view.
 */
public interface VisibilityOverrider {
	/**
	 * Tells whether the implementer should be treated as visible.
	 * 
	 * @return - visibility
	 */
	public boolean actingVisible();
}
