/*
 * Android bound service that injects itself from the application graph when created, then gives
 * every client that binds the same binder instance, logging creation and each bind under the SDK
 * log category.
 */
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

/**
 * Bound service through which other components reach the viewer. Every client gets the same
 * {@link SdkBinder}; the service lives while clients are bound. Nothing in the app calls through
 * the binder yet, so it offers no calls of its own.
 */
public class ViewerSdkService extends Service
{
	private SdkBinder _binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Built once in onCreate, which the platform runs before any onBind, so onBind always
		// returns this same non-null binder.
		_binder = new SdkBinder();
		DpsLog.d(DpsLogCategory.SDK, "Viewer SDK service created");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		DpsLog.d(DpsLogCategory.SDK, "Viewer SDK client bound: %s", intent);
		return _binder;
	}

	/**
	 * The binder handed to the service's clients.
	 */
	public static class SdkBinder extends Binder
	{
		public SdkBinder()
		{
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
	}
}
