package pl.welnelix.gdynia.android.foliomodel;

/**
 * Enumeration for scaling an image.
 */
public enum ScalingBehavior
{
	/**
	 * Image is scaled up so that both the width and height touch the boundary of its parent container, with the scaling
	 * factor for each being the same.
	 */
	ISOMORPHIC("isomorphic"),

	/**
	 * Image is scaled up so that both the width and height touch the boundary of its parent container, although the
	 * scaling factors for each may be different.
	 */
	ANISOMORPHIC("anisomorphic"),

	/**
	 * No scaling takes place.
	 */
	NONE("none");

	private String _name;

	private ScalingBehavior(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Case-sensitive like HorizontalJustification; unknown values throw rather than falling back
	 * to NONE.
	 */
	public static ScalingBehavior fromString(CharSequence value)
	{
		if (value != null)
		{
			for (ScalingBehavior scalingBehavior : ScalingBehavior.values())
			{
				if (scalingBehavior.toString().contentEquals(value))
				{
					return scalingBehavior;
				}
			}
		}

		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
