/*
 * Coordinates media playback so that one focused playable and one background audio playable are
 * tracked together, and starting one stops the other. Both references are static, so every
 * instance of this receiver sees the same pair. Background audio is mirrored to a
 * RemoteControlClient and to a notification through MediaUtils. The class also acts as a broadcast
 * receiver for becoming-noisy events and media-button intents. A handler on the activity-paused
 * signal pauses and releases the focused playable when a FolioActivity pauses.
 */
package pl.welnelix.gdynia.android.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.content.overlays.AudioPlayable;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.MediaUtils;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    MediaUtils               _mediaUtils;

    private static IPlayableContent _foregroundPlayable = null;
    private static AudioPlayable _backgroundAudioPlayable = null;

    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    /**
     * Runs only for the current background playable. On each state change it refreshes the
     * background-audio notification and reports PLAYING or PAUSED to the remote control client, if
     * one is registered. Any state other than PLAYING is reported as PAUSED.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener =
            new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState playState)
        {
            if (_backgroundAudioPlayable == content)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable,
                                                        "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if (_backgroundAudioRemoteControlClient != null)
                {
                    _backgroundAudioRemoteControlClient.setPlaybackState(
                            (playState == IPlayable.PlayState.PLAYING) ?
                                    RemoteControlClient.PLAYSTATE_PLAYING :
                                    RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // The reference is kept while the activity only pauses, and cleared only when it is
            // finishing.
            if (activity instanceof FolioActivity && _foregroundPlayable != null)
            {
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();
                if (activity.isFinishing())
                {
                    _foregroundPlayable = null;
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager()
    {
        // Injection must come before the signal check below, because _activityLifecycleService
        // stays null until the application graph fills it. With no application, the handler is
        // never added.
        if (MainApplication.getApplication() != null)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null)
        {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    public void setFocusContent(IPlayableContent playable)
    {
        // Setting the same playable again does nothing. Otherwise the current focus is stopped and
        // cleared. Background audio is stopped only when the new focus is non-null, so clearing
        // focus with null leaves background audio playing.
        if (_foregroundPlayable != playable)
        {
            stopPlayables(playable != null, true);
            _foregroundPlayable = playable;
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable audioPlayable)
    {
        if (_backgroundAudioPlayable != audioPlayable)
        {
            // The current background audio is always paused and released. Focused content is
            // stopped only when the new value is non-null.
            stopPlayables(true, audioPlayable != null);
            if (_backgroundAudioPlayable != null)
            {
                // The listener is detached from the old delegate so that its later state changes
                // no longer update the notification.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = audioPlayable;
            if (_backgroundAudioPlayable != null)
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // The listener is called once right away so that the notification matches the new
                // delegate's current state. This happens before the client is registered below, so
                // any remote state it sets goes to the client already held, if there is one.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // This runs even when the playable did not change, so every call with a non-null value
        // registers a client again and rewrites its metadata.
        if (_backgroundAudioPlayable != null)
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            String title = _backgroundAudioPlayable.getDisplaySubtext();
            // The display title goes into TITLE, and the single display subtext fills AUTHOR,
            // ARTIST and ALBUM.
            _backgroundAudioRemoteControlClient.editMetadata(true)
                                               .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                                          _backgroundAudioPlayable.getDisplayTitle())
                                               .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, title)
                                               .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, title)
                                               .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, title)
                                               .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                                        _backgroundAudioPlayable.getDuration())
                                               .apply();
            // Reports PLAYING whatever state the delegate is actually in.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null)
        {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Background audio is paused and released but its reference is kept. Focused content is
     * paused, released and cleared.
     */
    private void stopPlayables(boolean stopAudio, boolean stopVideo)
    {
        if (_backgroundAudioPlayable != null && stopAudio)
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopVideo)
        {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    public void onFocusArticleChanged()
    {
        if (_foregroundPlayable != null)
        {
            // Differs from stopPlayables in that the delegate is reset rather than paused before
            // it is released and cleared.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Read for every intent, but dereferenced only in the media-button branch.
        KeyEvent eventKeyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // Pause audio playback
            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                foregroundPlayDelegate.pause();
            }

            if (_backgroundAudioPlayable != null)
            {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            // Only the key release (ACTION_UP) is acted on, so a single press sends one command.
            // Button presses are ignored when no background audio is set.
            if (_backgroundAudioPlayable != null && eventKeyEvent.getAction() == KeyEvent.ACTION_UP)
            {
                String mediaCommand = null;

                switch (eventKeyEvent.getKeyCode())
                {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    mediaCommand = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mediaCommand = "PLAY_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mediaCommand = "PAUSE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mediaCommand = "STOP_BACKGROUND_AUDIO";
                    break;
                }

                // Key codes other than the five mapped above leave the command null and send
                // nothing.
                if (mediaCommand != null)
                {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaCommand);
                }
            }
        }
    }
}
