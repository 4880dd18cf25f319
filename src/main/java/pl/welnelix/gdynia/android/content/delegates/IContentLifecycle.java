/*
 * Callbacks report where a content item sits relative to the window and whether it has focus. The
 * remaining members expose its readiness, its ready-to-display handlers, its visibility signal and
 * its visibility blockers.
 */
package pl.welnelix.gdynia.android.content.delegates;

import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.signal.Signal;

public interface IContentLifecycle
{
	/**
	 * Declaration order matters: the delegates compare ordinals, so reordering changes which
	 * states count as beyond OUTSIDE or NEAR.
	 */
	enum LifecycleState
	{
		EXIT_FAR,

		OUTSIDE,

		FAR,

		NEAR,

		IN_VIEW
	}

	enum ReadyState
	{
		NONE,

		PARTIAL,

		FULL
	}

	void onOutside();

	void onFar(final int priority, final WindowLocation location);

	void onNear(final int priority, final WindowLocation location);

	void onInView();

	void onExitFar();

	void onFocus();

	void onUnfocus();

	LifecycleState getLifecycleState();

	boolean isFocused();

	void setReadyState(final ReadyState state);

	ReadyState getReadyState();

	void addReadyToDisplayHandler(final Signal.Handler<IContent> handler);

	void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler);
	
	Signal<Integer> getChangingVisibilitySignal();
	
	/**
	 * In ContentLifecycleDelegate, the result is true only when the call changed the view's
	 * visibility.
	 */
	boolean addVisibilityBlocker(final Object blocker);

	boolean removeVisibilityBlocker(final Object blocker);

}
