/*
 * Device orientations as analytics labels, where toString returns the label, and that label is
 * null for OTHER.
 */
package pl.welnelix.gdynia.android.analytics;

public enum AnalyticsOrientation {
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	OTHER(null);
	
	AnalyticsOrientation(String orientation)
	{
		_orientation = orientation;
	}

	@Override
	public String toString() {
		return _orientation;
	}
	
	/**
	 * True only for the two flipped constants.
	 */
	public boolean isFlipped() {
		return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
	}
	
	String _orientation;
	
}
