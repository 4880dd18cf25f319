package pl.welnelix.gdynia.android.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for creating nested overlays with states.
 */
public class MultiStateOverlay extends BindableOverlay
{
	/**
	 * A state owns separate child lists per orientation and keeps a back-reference to its
	 * container.
	 */
	public static class State
	{
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;

		public State(String id, MultiStateOverlay parent)
		{
			this.id = id;
			this.parent = parent;
			this.portraitChildren = new ArrayList<Overlay>();
			this.landscapeChildren = new ArrayList<Overlay>();
		}

		@Override
		public String toString()
		{
			// Returning the id lets a state print as its key in the states map.
			return this.id;
		}
	}

	/**
	 * Indicates the duration (in milliseconds) between different states.
	 */
	public int stateTransitionDuration;

	/**
	 * Indicates the container's default state.
	 */
	public State defaultState;

	public final Map<String, State> states;

	/**
	 * Indicates which kind of swipe gestures been enabled.
	 */
	public SwipeBehavior swipeBehavior;

	/**
	 * Indicates if this overlay should be hidden until it receives a trigger
	 */
	public boolean hiddenUntilTriggered;

	/**
	 * Indicates if this is a circular view or not
	 */
	public boolean circularViewEnabled;

	public static enum SwipeBehavior
	{
		NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE;
	}

	/**
	 * Creates a multistate overlay with the specified ID.
	 */
	public MultiStateOverlay(String id)
	{
		super(id);

		this.stateTransitionDuration = 500;

		// Linked map keeps states in insertion order, which next-state and swipe navigation can
		// rely on.
		this.states = new LinkedHashMap<String, MultiStateOverlay.State>();

		this.swipeBehavior = SwipeBehavior.NONE;
		this.hiddenUntilTriggered = false;

		this.circularViewEnabled = false;
	}
}
