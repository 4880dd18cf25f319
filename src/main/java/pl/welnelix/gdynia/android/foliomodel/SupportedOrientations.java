/*
 * Orientation support values parsed case-insensitively from "never", "always", "landscape" and
 * "portrait", plus a helper that intersects two of them.
 */
package pl.welnelix.gdynia.android.foliomodel;

/**
 * Enumeration for orientation selection.
 */
public enum SupportedOrientations
{
	NONE("never"),
	BOTH("always"),
	LANDSCAPE_ONLY("landscape"),
	PORTRAIT_ONLY("portrait");

	private String _name;

	private SupportedOrientations(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public static SupportedOrientations fromString(String value)
	{
		if (value != null)
		{
			for (SupportedOrientations orientation : SupportedOrientations.values())
			{
				if (value.equalsIgnoreCase(orientation.toString()))
					return orientation;
			}
		}

		throw new IllegalArgumentException("Unknown orientation");
	}

	/**
	 * Returns the orientations both inputs allow, treating null as NONE.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(
			SupportedOrientations orientationFromAsset,
			SupportedOrientations orientationFromDocument)
	{
		if ((orientationFromAsset == null) || (orientationFromAsset == SupportedOrientations.NONE))
			return SupportedOrientations.NONE;

		if ((orientationFromDocument == null) || (orientationFromDocument == SupportedOrientations.NONE))
			return SupportedOrientations.NONE;

		// An asset allowing both defers to the document, e.g. BOTH with PORTRAIT_ONLY gives
		// PORTRAIT_ONLY.
		if (orientationFromAsset == SupportedOrientations.BOTH)
			return orientationFromDocument;

		// Here the asset allows one orientation; a different single orientation in the document
		// leaves no overlap, e.g. LANDSCAPE_ONLY with PORTRAIT_ONLY gives NONE, while a document
		// of BOTH falls through and keeps the asset's value.
		if ((orientationFromDocument != SupportedOrientations.BOTH) && (orientationFromAsset != orientationFromDocument))
			return SupportedOrientations.NONE;

		return orientationFromAsset;
	}
}
