/*
 * Names the nine slots of a window around the position in view. Each slot has a lifecycle state
 * and a signed distance from the view, negative to the left or up and 2 for far. It also has a
 * sub-priority that orders right, down, left and up as 0 to 3, and an enabled flag.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
	NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(LifecycleState.NEAR, -1, 3, true),
	FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(LifecycleState.FAR, -2, 2, true),
	FAR_UP(LifecycleState.FAR, -2, 3, true);

	/**
	 * This field is mutable on a shared enum constant, so a change is seen by every user until
	 * reset restores the state the constructor set.
	 */
	private LifecycleState	_state;
	private final boolean	_enabled;
	private final int _distanceFromCenter;
	private final int _subPriorityWithinWindow;
	private final LifecycleState _initialState;

	WindowLocation(LifecycleState state, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled)
	{
		_initialState = state;
		_state = state;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_enabled = enabled;
	}

	public LifecycleState getLifecycleState()
	{
		return _state;
	}

	public void setLifecycleState(LifecycleState state)
	{
		_state = state;
	}

	public int getDistanceFromInView()
	{
		return _distanceFromCenter;
	}

	public int getSubPriorityWithinWindow()
	{
		return _subPriorityWithinWindow;
	}

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void reset()
	{
		_state = _initialState;
	}

}
