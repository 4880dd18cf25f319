/*
 * Tracks one content item's place relative to the reading window, along with its focus, its
 * readiness and the set of objects hiding it. It also derives a load priority from these. The
 * callbacks onOutside, onFar, onNear, onInView and onExitFar set the state and location; the
 * positioned ones rebuild the LoadPriority, and onExitFar drops it along with every
 * ready-to-display handler. A ready-state change fires the ready-to-display signal with the
 * content. Adding the first blocker or removing the last one toggles the view's visibility and
 * fires the visibility signal. Subclasses extend the callbacks and read the protected fields
 * directly.
 */
package pl.welnelix.gdynia.android.content.delegates;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class ContentLifecycleDelegate implements IContentLifecycle
{
	protected final IContent _content;
	/**
	 * Mirrors the handlers registered on the ready signal, so each handler is attached to the
	 * signal once and detached only if it was attached.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;

	protected LifecycleState _state = LifecycleState.OUTSIDE;
	protected WindowLocation _location = null;
	protected boolean _isFocused = false;
	/**
	 * Objects hiding the view: it is made INVISIBLE when this set goes from empty to one entry,
	 * and VISIBLE again when the set empties.
	 */
	protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
	protected LoadPriority _loadPriority;
	protected ReadyState _readyState = ReadyState.NONE;

	protected final LoadPriority.ContentType _contentType;

	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

	public ContentLifecycleDelegate(final IContent content, final LoadPriority.ContentType contentType, final SignalFactory signalFactory)
	{
		this._content = content;
		this._contentType = contentType;
		this._readyToDisplaySignal = signalFactory.createSignal();
		this._readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
		this._changingVisibilitySignal = signalFactory.createSignal();
	}

	@Override
	public void onOutside()
	{
		_state = LifecycleState.OUTSIDE;
		_location = null;
	}

	@Override
	public void onFar(final int priority, final WindowLocation location)
	{
		_state = LifecycleState.FAR;
		_location = location;
		updateLoadPriority(priority);
	}

	@Override
	public void onNear(final int priority, final WindowLocation location)
	{
		_state = LifecycleState.NEAR;
		_location = location;
		updateLoadPriority(priority);
	}

	@Override
	public void onInView()
	{
		_state = LifecycleState.IN_VIEW;
		_location = WindowLocation.IN_VIEW;
		// IN_VIEW always uses sub-priority 0, whatever priority the far and near callbacks last
		// passed.
		updateLoadPriority(0);
	}

	@Override
	public void onExitFar()
	{
		_state = LifecycleState.EXIT_FAR;
		_location = null;
		// Leaving the far range clears the priority and detaches every ready handler, so a later
		// ready-state change notifies nobody until handlers are added again.
		_loadPriority = null;
		_readyToDisplaySignal.removeAll();
		_readyToDisplayHandlers.clear();
	}

	@Override
	public void onFocus()
	{
		_isFocused = true;
	}

	@Override
	public void onUnfocus()
	{
		_isFocused = false;
	}

	@Override
	public synchronized LifecycleState getLifecycleState()
	{
		return _state;
	}

	public synchronized WindowLocation getWindowLocation()
	{
		return _location;
	}

	@Override
	public synchronized boolean isFocused()
	{
		return _isFocused;
	}

	@Override
	public void setReadyState(final ReadyState state)
	{
		// The lock is this delegate, so all callers share one monitor.
		synchronized (this)
		{
			// Only a real change dispatches; setting FULL twice notifies handlers once.
			if (_readyState != state)
			{
				_readyState = state;
				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}

	public synchronized LoadPriority getLoadPriority()
	{
		return _loadPriority;
	}

	@Override
	public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler)
	{
		// Set.add returns false for a handler already present, so a duplicate registration is
		// ignored rather than attached to the signal twice.
		if (_readyToDisplayHandlers.add(handler))
		{
			_readyToDisplaySignal.add(handler);
		}
	}

	@Override
	public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler)
	{
		if (_readyToDisplayHandlers.remove(handler))
		{
			_readyToDisplaySignal.remove(handler);
		}
	}

	@Override
	public ReadyState getReadyState()
	{
		synchronized (this)
		{
			return _readyState;
		}
	}

	@Override
	public boolean addVisibilityBlocker(final Object blocker)
	{
		boolean changed = false;

		// Only the first blocker hides the view; adding A then B hides once and returns true, then
		// false.
		if (_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1)
		{
			changed = true;
			setContentVisibility(blocker, View.INVISIBLE);
		}

		return changed;
	}

	@Override
	public boolean removeVisibilityBlocker(final Object blocker)
	{
		boolean changed = false;

		// The view becomes visible only when the last blocker is removed; removing a blocker that
		// was never added returns false.
		if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty())
		{
			changed = true;
			setContentVisibility(blocker, View.VISIBLE);
		}

		return changed;
	}

	protected void setContentVisibility(final Object blocker, final int visibility)
	{
		_content.getView().setVisibility(visibility);
		// Listeners receive View.INVISIBLE or View.VISIBLE after the view already has that
		// visibility.
		_changingVisibilitySignal.dispatch(visibility);
	}

	@Override
	public Signal<Integer> getChangingVisibilitySignal()
	{
		return _changingVisibilitySignal;
	}

	protected void updateLoadPriority(final int priority)
	{
		// A new LoadPriority is built only when the type, state or sub-priority differs. For
		// example, onNear(3) twice keeps the same object, while onFar(3) after onNear(3) builds a
		// new one because the state changed.
		if ((_loadPriority == null) || (_loadPriority.getContentType() != _contentType) || (_loadPriority.getLifecycleState() != _state) || (_loadPriority.getSubPriority() != priority))
		{
			_loadPriority = new LoadPriority(_contentType, _state, priority);
		}
	}

}
