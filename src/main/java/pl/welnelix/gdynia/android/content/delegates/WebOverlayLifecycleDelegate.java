/*
 * Drives a web overlay view from the overlay lifecycle. Content loads when an auto start fires, or
 * when the item is near or in view with auto start on and no delay. It unloads when the item goes
 * outside, exits the far range, or loses focus in any case but the immediate auto-start one. Load
 * and unload requests are posted to the view, and each replaces any pending one. Moving from in
 * view to near hides the soft keyboard and clears the view's focus. Auto start is reset on going
 * outside or exiting far.
 */
package pl.welnelix.gdynia.android.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.Executor;

import pl.welnelix.gdynia.android.content.overlays.OverlayLifecycleDelegate;
import pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
	private final WebOverlayView _webOverlayView;
	private final Object _loadContentLock = new Object();
	private final boolean _shouldAutoStart;
	/**
	 * Zero means load as soon as the item is near or in view; any other value leaves loading to
	 * onAutoStart.
	 */
	private final int _autoStartDelay;

	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.loadContent();
		}
	};

	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.unloadContent();
		}
	};

	WebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean autoStart, final int autoStartDelay, final Executor executor, final ActivityLifecycleService activityLifecycleService, final SignalFactory signalFactory)
	{
		super(webOverlayView, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
		this._webOverlayView = webOverlayView;
		this._autoStartDelay = autoStartDelay;
		this._shouldAutoStart = autoStart;
	}

	@Override
	public void onAutoStart()
	{
		super.onAutoStart();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

		// The base onAutoStart always runs; the tracker records an automatic start and content
		// loads only when auto start was configured.
		if (_shouldAutoStart)
		{
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}

	@Override
	protected boolean canAutoStart()
	{
		// Requires IN_VIEW and focus; a blocker set holding only the overlay view itself still
		// allows auto start, but any other blocker prevents it.
		return _state == LifecycleState.IN_VIEW && _isFocused && (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
	}

	@Override
	public void onInView()
	{
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		// Without immediate auto start, the overlay is reported fully ready at once and nothing is
		// loaded here.
		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
		else
		{
			setReadyState(ReadyState.FULL);
		}

	}

	@Override
	public void onNear(final int priority, final WindowLocation location)
	{
		// Captured before the base call overwrites _state.
		final LifecycleState prevLifecycleState = _state;

		super.onNear(priority, location);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		// Only a move down from IN_VIEW, the one state above NEAR, hides the keyboard and clears
		// focus; arriving from FAR does not.
		if (prevLifecycleState.ordinal() > LifecycleState.NEAR.ordinal())
		{
			final Context context = _webOverlayView.getContext();
			final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			
			_webOverlayView.clearFocus();
		}

		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
	}

	@Override
	public void onOutside()
	{
		final LifecycleState prevLifecycleState = _state;

		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		// Only a previous state of FAR, NEAR or IN_VIEW queues an unload, so a repeated onOutside
		// does not queue another.
		if (prevLifecycleState.ordinal() > LifecycleState.OUTSIDE.ordinal())
		{
			unloadContent();
		}

		// Auto start is reset on every move outside, even when no unload was queued.
		resetAutoStart();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// With a delay of 0, for example, NEAR and auto start force a reload; the same state with
		// a delay of 500 queues an unload instead.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
		{
			// Still within the loaded range with immediate auto start: mark the view for a full reload instead of unloading it now.
			_webOverlayView.forceNextReload();
		}
		else
		{
			unloadContent();
		}
	}

	private void loadContent()
	{
		postExclusively(_loadRunnable);
	}

	private void unloadContent()
	{
		postExclusively(_unloadRunnable);
	}

	private void postExclusively(final Runnable runnable)
	{
		synchronized (_loadContentLock)
		{
			removeSupercededCallbacks();
			// The load or unload runs later on the view's queue, not during this callback.
			_webOverlayView.post(runnable);
		}
	}

	private void removeSupercededCallbacks()
	{
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}

}
