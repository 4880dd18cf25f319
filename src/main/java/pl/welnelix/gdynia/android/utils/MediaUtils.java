/*
 * Wraps the system AudioManager for media playback. It registers a broadcast receiver for media
 * buttons and creates a RemoteControlClient that advertises play, pause and stop. It also starts
 * the background audio service with a playable's URI. The AudioManager is fetched once, from the
 * application context, at construction.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.overlays.AudioPlayable;
import pl.welnelix.gdynia.android.content.overlays.BackgroundAudioService;

@Singleton
public class MediaUtils {

  private final AudioManager _audioManager;

  @Inject
  public MediaUtils() {
    _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * The receiver object only supplies its class name. The component is built from the app's
   * package and that class, so the receiver has to be declared under that name for media buttons
   * to reach it.
   */
  public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
    ComponentName myEventReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
        receiver.getClass().getName());
    _audioManager.registerMediaButtonEventReceiver(myEventReceiver);
  }

  /**
   * Registers the media button receiver first, then aims the client's PendingIntent at the same
   * component, so media button broadcasts reach that receiver. The returned client is what
   * unregisterRemoteControlClient later takes.
   */
  public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {

    registerMediaButtonEventReceiver(receiver);

    ComponentName myEventReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
        receiver.getClass().getName());

    // build the PendingIntent for the remote control client
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intent.setComponent(myEventReceiver);

    // With request code 0 and no flags, a later call for the same component gets back the matching
    // existing PendingIntent.
    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intent, 0);

    // create and register the remote control client
    RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
    _audioManager.registerRemoteControlClient(remoteControlClient);

    remoteControlClient.setTransportControlFlags(
        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
            RemoteControlClient.FLAG_KEY_MEDIA_STOP);
    return remoteControlClient;
  }

  public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
    _audioManager.unregisterRemoteControlClient(remoteControlClient);
  }

  public AudioManager getAudioManager() {
    return _audioManager;
  }

  /**
   * Returns a new, unprepared player on every call; the caller owns it and must release it.
   */
  public MediaPlayer getMediaPlayer() {
    return new MediaPlayer();
  }

  public void startBackgroundAudioService(AudioPlayable audioPlayable, final String action) {
    Intent intent = new Intent(action);
    // String.valueOf turns a null overlay URI into the text null instead of throwing.
    intent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
    intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
    MainApplication.getAppContext().startService(intent);
  }
}
