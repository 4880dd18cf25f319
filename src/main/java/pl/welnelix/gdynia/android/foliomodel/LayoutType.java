/*
 * Layout directions mapped to the strings "vertical" and "horizontal", which fromString parses
 * back.
 */
package pl.welnelix.gdynia.android.foliomodel;

/**
 * Enumeration of layout directions.
 */
public enum LayoutType
{
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");

	private String _name;

	private LayoutType(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public static LayoutType fromString(String value)
	{
		if (value != null)
		{
			for (LayoutType layout : LayoutType.values())
			{
				// Case-insensitive, so "Vertical" maps to VERTICAL; null or unknown text falls
				// through to the exception.
				if (value.equalsIgnoreCase(layout.toString()))
					return layout;
			}
		}

		throw new IllegalArgumentException("Unknown layout");
	}
}
