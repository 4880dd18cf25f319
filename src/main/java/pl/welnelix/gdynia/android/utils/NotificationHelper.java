package pl.welnelix.gdynia.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;

@Singleton
public class NotificationHelper
{

	/** Android's notification manager */
	private NotificationManager _notificationManager;
	
	@Inject
	public NotificationHelper() {
		// Uses the application context, so the helper holds no activity and must not be built
		// before MainApplication has its context.
		_notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);	
	}
	
		
	/**
	 * Returns Notification builder object
	 * 
	 * @return Notification builder object
	 */
	public Notification.Builder getNewBuilder()
	{
		return new Notification.Builder(MainApplication.getAppContext());
	}
	
	
	/**
	 * Notification dispatcher
	 * 
	 * @param ID unique ID of notification
	 * @param notification notification item
	 */
	public void managerNotify(int ID, Notification notification)
	{
		// Posting again with the same ID replaces the shown notification instead of adding one.
		_notificationManager.notify(ID, notification);
	}
	
	
	/**
	 * Cancels notification
	 * 
	 * @param ID unique ID of notification
	 */
	public void managerCancel(int ID)
	{
		_notificationManager.cancel(ID);
	}
	
}
