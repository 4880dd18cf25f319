package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing an event binding to an overlay target.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
	/**
	 * Enumeration describing various event triggers.
	 */
	public enum Type
	{
		CLICK("click"),
		DOUBLECLICK("doubleclick"),
		ENTERVIEW("enterview");

		private String _name;

		private Type(String name)
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		/**
		 * Case-insensitive match; null or unrecognised event names throw IllegalArgumentException.
		 */
		public static Type fromString(String value)
		{
			if (value != null)
			{
				for (Type eventType : Type.values())
				{
					if (value.equalsIgnoreCase(eventType.toString()))
						return eventType;
				}
			}

			throw new IllegalArgumentException("Unknown event type value");
		}
	}

	/**
	 * Indicates the ID of the binding target.
	 */
	public String target;

	/**
	 * Indicates the type of event to bind on the target.
	 */
	public Type type;

	/**
	 * The action run when the event occurs.
	 */
	public BaseOverlayAction action;

	public OnEventOverlayBinding(Type type)
	{
		// Target and action stay null until assigned after construction.
		this.type = type;
	}
}
