package pl.welnelix.gdynia.android.foliomodel;

import java.util.List;

/**
 * Class representing an overlay action specifying a sequence of actions. If the type is parallel, actions will be run
 * at the same time. If the type is sequence, actions will be run in order.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
	/**
	 * Enumeration of group types.
	 */
	public enum Type
	{
		SEQUENCE("sequence"),
		PARALLEL("parallel");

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
		 * Uses exact case-sensitive equals; "Sequence" would throw.
		 */
		public static Type fromString(String value)
		{
			if (value != null)
			{
				for (Type groupType : Type.values())
				{
					if (value.equals(groupType.toString()))
						return groupType;
				}
			}

			throw new IllegalArgumentException("Unknown group type");
		}
	}

	/**
	 * Indicates the type of group.
	 */
	public Type type;

	/**
	 * The set of actions.
	 */
	public List<BaseOverlayAction> actions;

	public OverlayActionGroup(Type type)
	{
		// The actions list is not created here, so it stays null until assigned.
		this.type = type;
	}
}
