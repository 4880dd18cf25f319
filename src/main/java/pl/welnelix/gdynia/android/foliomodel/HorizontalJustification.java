/*
 * Horizontal justification values, each tied to a lowercase string that toString returns and
 * fromString parses back.
 */
package pl.welnelix.gdynia.android.foliomodel;

/**
 * Enumeration for horizontal justification of content within its parent container.
 */
public enum HorizontalJustification
{
	LEFT("left"),
	RIGHT("right"),
	CENTER("center");

	private String _name;

	private HorizontalJustification(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public static HorizontalJustification fromString(CharSequence value)
	{
		if (value != null)
		{
			for (HorizontalJustification horizontalAlignment : HorizontalJustification.values())
			{
				// contentEquals matches exactly and case-sensitively against any CharSequence, so
				// "Left" is rejected.
				if (horizontalAlignment.toString().contentEquals(value))
				{
					return horizontalAlignment;
				}
			}
		}

		// Null or unmatched input throws rather than returning a default.
		throw new IllegalArgumentException("Unknown justification value");
	}
}
