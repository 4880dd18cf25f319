/*
 * Extends the base lifecycle so an HTML asset view loads its content when the item is near or in
 * view, and unloads it when the item goes outside or leaves the far range. Load and unload are
 * posted to the view's queue, and each post first withdraws any pending load or unload, so only
 * the latest request runs. Losing focus unloads only in OUTSIDE or EXIT_FAR; in a higher state the
 * view is told to reload in full next time.
 */
package pl.welnelix.gdynia.android.content.delegates;

import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
	private final HtmlAssetView _htmlAssetView;
	/**
	 * Guards remove-then-post so two threads cannot interleave and leave both a load and an unload
	 * queued.
	 */
	private final Object _loadContentLock = new Object();

	/**
	 * Kept as fixed instances so removeCallbacks can find and cancel them by identity.
	 */
	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.loadContent();
		}
	};

	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.unloadContent();
		}
	};

	HtmlAssetLifecycleDelegate(final HtmlAssetView htmlAssetView, final LoadPriority.ContentType contentType, final SignalFactory signalFactory)
	{
		super(htmlAssetView, contentType, signalFactory);
		this._htmlAssetView = htmlAssetView;
	}

	@Override
	public void onInView()
	{
		// The base call runs first, so the state and priority are updated before the load is
		// queued.
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		loadContent();
	}

	@Override
	public void onNear(final int priority, final WindowLocation location)
	{
		super.onNear(priority, location);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		loadContent();
	}

	@Override
	public void onOutside()
	{
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		unloadContent();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

		unloadContent();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		
		// Compares enum ordinals in declaration order (EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW), so
		// only FAR, NEAR and IN_VIEW take this branch.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
		{
			// Still within the loaded range: mark the view for a full reload instead of unloading it now.
			_htmlAssetView.forceNextReload();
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
			// Cancelling both runnables before posting means that onNear followed quickly by
			// onOutside runs only the unload.
			removeSupercededCallbacks();
			_htmlAssetView.post(runnable);
		}
	}

	private void removeSupercededCallbacks()
	{
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}

}
