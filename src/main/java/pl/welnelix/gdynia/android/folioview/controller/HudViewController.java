/*
 * Shows and hides the activity's action bar and system UI as a heads-up display over a folio.
 * showHud reveals the bar, leaves fullscreen and starts a three-second timer whose task calls
 * hideHud. hideHud hides the bar, goes fullscreen and cancels that timer. The timer is posted on
 * the activity's content view, and startHudTimer and stopHudTimer share the single pending task.
 * The activity is held weakly, and most methods check that it still exists before using it.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.model.Marketplace;
import pl.welnelix.gdynia.android.model.Folio;

public class HudViewController
{
	private final WeakReference<Activity> _activity;
	private final SettingsService _settingsService;

	private Runnable _hudTimerTask = null;

	HudViewController(Activity activity, SettingsService settingsService)
	{
		if (activity == null)
		{
			throw new NullPointerException("Expected a non-null activity!");
		}
		this._activity = new WeakReference<Activity>(activity);
		this._settingsService = settingsService;
	}

	@SuppressWarnings("deprecation")
	public void initWithFolio(Folio folio)
	{
		Activity activity = _activity.get();
		if (activity != null)
		{
			// Android requires requestWindowFeature before the activity's content is set, so this
			// must be called early in the activity's setup.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			ActionBar actionBar = activity.getActionBar();
			// Up navigation is enabled for every marketplace except SAMSUNG.
			if(this._settingsService.getMarketplace() != Marketplace.SAMSUNG)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			actionBar.setTitle(folio.getMagazineTitle());
			actionBar.setSubtitle(folio.getFolioNumber());
		}
	}

	public synchronized void startHudTimer()
	{
		// Any pending task is cancelled first so that at most one hide is scheduled. Both timer
		// methods are synchronized because they share the task field.
		stopHudTimer();
		_hudTimerTask = new HudTimerTask(this);
		// hide the HUD again after three seconds
		getContentView().postDelayed(_hudTimerTask, 3000L);
	}

	public synchronized void stopHudTimer()
	{
		// A null task means no hide is pending, so repeated stops do nothing.
		if (_hudTimerTask != null)
		{
			View contentView = getContentView();
			contentView.removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}

	@SuppressLint("InlinedApi")
	public void hideHud()
	{
		Activity activity = _activity.get();
		if (activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			actionBar.hide();
		}
		View contentView = getContentView();
		if (contentView != null)
		{
			// The fullscreen system UI flags are applied only above API level 15. Older versions
			// only hide the action bar.
			if (android.os.Build.VERSION.SDK_INT > 15)
			{
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
				// FLAG_FULLSCREEN is added only while the window has focus.
				if (activity.hasWindowFocus())
				{
					Window window = activity.getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			// Hiding cancels any pending timer, including the one whose task triggered this call.
			stopHudTimer();
		}
	}

	@SuppressLint("InlinedApi")
	public void showHud()
	{
		Activity activity = _activity.get();
		if (activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			actionBar.show();
			if (android.os.Build.VERSION.SDK_INT > 15)
			{
				Window window = activity.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		View contentView = getContentView();
		if (contentView != null)
		{
			if (android.os.Build.VERSION.SDK_INT > 15)
			{
				// Keeps the stable fullscreen layout but drops SYSTEM_UI_FLAG_FULLSCREEN, so the
				// status bar returns.
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			// Each show restarts the three-second countdown to hide.
			startHudTimer();
		}
	}

	public boolean hudIsVisible()
	{
		boolean visible = false;
		Activity activity = _activity.get();
		if (activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			// Visibility is judged from the action bar alone, and is false once the activity is
			// gone.
			if (actionBar.isShowing())
			{
				visible = true;
			}
		}
		return visible;
	}

	private View getContentView()
	{
		View contentView = null;
		Activity activity = _activity.get();
		if (activity != null)
		{
			contentView = activity.findViewById(android.R.id.content);
		}
		return contentView;
	}

	/**
	 * Holds the controller strongly. View.postDelayed runs it on the UI thread once the delay
	 * elapses.
	 */
	final static class HudTimerTask implements Runnable
	{
		private final HudViewController _controller;

		HudTimerTask(HudViewController controller)
		{
			this._controller = controller;
		}

		@Override
		public void run()
		{
			_controller.hideHud();
		}

	}

}
