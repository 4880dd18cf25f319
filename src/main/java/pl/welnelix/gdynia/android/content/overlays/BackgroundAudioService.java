/*
 * Foreground service that shows a notification for the background audio playable held by
 * MediaPlaybackManager and relays notification buttons and start commands to that playable's
 * delegate. On create and on every start command it re-reads the playable, refreshes title,
 * subtitle and button intents, and stops itself when no playable is registered. Toggle and close
 * buttons send explicit intents back to this service, whose action string picks play, pause,
 * toggle, refresh or stop.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

public class BackgroundAudioService extends Service {

	/**
	 * Both names build explicit intents that route the notification buttons back to this service.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
	private AudioPlayable _playable = null;
	private RemoteViews _remoteView;
	private NotificationCompat.Builder _builder;
	@Inject
	MediaPlaybackManager _mediaPlaybackManager;
	@Inject
	OverlayFactory _overlayFactory;

	@Override
	public void onCreate() {
		// Injection must come first because the factory used next is an injected field.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_remoteView = _overlayFactory.getViewForAudioNotification();
		_remoteView.setImageViewResource(R.id.image, R.drawable.pfnotificationdefault);
		_builder = _overlayFactory.getBuilderForAudioNotification(this);
		_builder.setSmallIcon(R.drawable.ic_action_play);
		_builder.setOngoing(true);
		_builder.setContent(_remoteView);
		updatePlayable();
	}

	private void updatePlayable() {
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
		if (_playable == null) {
			DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
			stopSelf();
		} else {
			String title = _playable.getDisplayTitle();
			_builder.setTicker(title);
			_remoteView.setTextViewText(R.id.title, title);
			_remoteView.setTextViewText(R.id.subtitle, _playable.getDisplaySubtext());
			Intent toggle = new Intent("TOGGLE_BACKGROUND_AUDIO");
			toggle.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			// Both pending intents use request code 0 with FLAG_UPDATE_CURRENT; their different
			// actions keep them from overwriting each other.
			toggle.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.play,
					PendingIntent.getService(MainApplication.getAppContext(), 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT));
			Intent stop = new Intent("STOP_BACKGROUND_AUDIO");
			stop.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			stop.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.close,
					PendingIntent.getService(MainApplication.getAppContext(), 0, stop, PendingIntent.FLAG_UPDATE_CURRENT));
			Notification notif = _builder.build();
			// Uses notification id 11, which updatePlayState reuses to replace this same
			// notification.
			startForeground(11, notif);
		}
	}

	private void updatePlayState() {
		// Swaps the play button icon to match the state; RESET stops the service instead of
		// rebuilding the notification.
		switch (_playable.getPlayDelegate().getPlayState()) {
			case PAUSED:
				_remoteView.setImageViewResource(R.id.play, R.drawable.ic_action_play);
				break;
			case PLAYING:
				_remoteView.setImageViewResource(R.id.play, R.drawable.ic_action_pause);
				break;
			case RESET:
				stopSelf();
				return;
		}
		Notification notif = _builder.build();
		startForeground(11, notif);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;
		// Refreshed on every command so the notification follows whichever playable is currently
		// registered; a null intent only refreshes.
		updatePlayable();
		if (_playable != null) {
			IPlayable play_delegate = _playable.getPlayDelegate();
			if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
				switch (play_delegate.getPlayState()) {
					case PAUSED:
						play_delegate.play();
						break;
					case PLAYING:
						play_delegate.pause();
						break;
					case RESET:
						stopSelf();
						break;
				}
			} else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
				play_delegate.play();
			} else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
				play_delegate.pause();
			} else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
				updatePlayState();
			} else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
				play_delegate.reset();
				// Clears the manager's registration so later commands find no playable and stop
				// the service.
				_mediaPlaybackManager.setBackgroundAudioPlayable(null);
				stopSelf();
			}
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
