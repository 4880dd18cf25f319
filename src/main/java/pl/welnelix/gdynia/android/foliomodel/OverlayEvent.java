/*
 * Describes a container event: a swipe Type, the Handler that responds to it and whether its
 * direction is reversed. Both nested enums parse their exact names via fromString and throw
 * IllegalArgumentException on null or unknown text.
 */
package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an event that can cause an overlay action to run. The handler property specifies how the event
 * is handled.
 */
public class OverlayEvent
{

	public static enum Handler
	{
		SCROLL("scroll"),
		CHANGE_STATE("changeState");

		private String m_name;

		private Handler(String name)
		{
			m_name = name;
		}

		@Override
		public String toString()
		{
			return m_name;
		}

		public static Handler fromString(String value)
		{
			if (value != null)
			{
				for (Handler type : values())
				{
					// equals is case-sensitive, so "changestate" does not match CHANGE_STATE.
					if (value.equals(type.toString()))
					{
						return type;
					}
				}
			}
	
			throw new IllegalArgumentException("Unknown container event handler");
		}

	}

	public static enum Type
	{
		VERTICAL_SWIPE("verticalSwipe"),
		HORIZONTAL_SWIPE("horizontalSwipe");

		private String m_name;

		private Type(String name)
		{
			m_name = name;
		}

		@Override
		public String toString()
		{
			return m_name;
		}

		public static Type fromString(String value)
		{
			if (value != null)
			{
				for (Type type : values())
				{
					if (value.equals(type.toString()))
					{
						return type;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event type");
		}
	}

	/**
	 * handler and type stay null until set; only reverseDirection gets a default.
	 */
	public Handler handler;
	public Type type;
	public boolean reverseDirection;

	public OverlayEvent()
	{
		reverseDirection = false;
	}

}
