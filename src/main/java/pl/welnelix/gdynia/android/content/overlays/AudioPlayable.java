/*
 * Wraps one audio overlay of an article in an Android MediaPlayer and exposes it as playable
 * content through an IPlayable delegate. Callers drive it through the delegate (play, pause,
 * reset, release, changeVolume), which must run on the main thread; the player is created lazily
 * and prepared asynchronously, and actual playback starts in onPrepared once audio focus is
 * granted. The delegate, MediaPlayer callbacks, audio focus callbacks and a self-rescheduling
 * progress runnable all share the player, its prepared flag, the saved position and the duration.
 * Overlay actions map onto the delegate, and background-capable overlays register with
 * MediaPlaybackManager so a service can control them.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.IPlayableContent;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.delegates.ContentPlayDelegate;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.content.overlays.binding.IOverlayActionTarget;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PauseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StartOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StopOverlayAction;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.utils.MediaUtils;
import pl.welnelix.gdynia.android.utils.concurrent.CalledFromWrongThreadException;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget {

	/**
	 * Receives play state plus position and duration in milliseconds, as reported by MediaPlayer.
	 */
	public interface ProgressListener {
		public void onProgress(boolean play_state, int current_position, int total_duration);
	}

	private MediaPlayer _mediaPlayer = null;
	/**
	 * Playback position in milliseconds; kept across release so a later prepare seeks back to it,
	 * and zeroed by reset.
	 */
	private int _seekProgress = 0;
	/**
	 * Stays 0 until the first onPrepared reads the real duration.
	 */
	private int _duration = 0;
	private boolean _hasDeviceAudioFocus = false;
	private boolean _isMediaPlayerPrepared = false;
	private ProgressListener _progressListener = null;
	private final int _pauseAssetCount;
	/**
	 * Delay in milliseconds between progress reports while playing; onPrepared may lower it but
	 * never raises it above 314.
	 */
	private int _progressUpdateInterval = 314;
	private final OverlayTracker _tracker;
	private final ThreadUtils _threadUtils;
	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final MediaPlaybackManager _mediaPlaybackManager;
	private final InstantViewingUtils _instantViewingUtils;
	private final Article _article;
	private final AudioOverlay _audioOverlay;
	private final IPlayable _playDelegate;

	public AudioPlayable(Article article, AudioOverlay audio_overlay, int pause_asset_count, OverlayTracker tracker,
			ThreadUtils thread_utils, MediaUtils media_utils, MediaPlaybackManager media_playback_manager,
			InstantViewingUtils instant_viewing_utils) {
		_pauseAssetCount = pause_asset_count;
		_tracker = tracker;
		_threadUtils = thread_utils;
		_mediaUtils = media_utils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = media_playback_manager;
		_instantViewingUtils = instant_viewing_utils;
		_article = article;
		_audioOverlay = audio_overlay;
		// The delegate holds every state change; each override runs the base delegate logic first
		// and only touches the MediaPlayer when that returns true.
		_playDelegate = new ContentPlayDelegate(this) {

			@Override
			public boolean play() {
				boolean ret_val = true;
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call play() on main thread");
				}
				if (super.play()) {
					_tracker.trackStart(false);
					// No player yet: register with the playback manager, build a player and
					// prepare it asynchronously; sound starts later in onPrepared, not here.
					if (_mediaPlayer == null) {
						try {
							DpsLog.d(DpsLogCategory.AUDIO,
									"Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
									_audioOverlay.continuePlayingInBackground, _audioOverlay.id);
							if (_audioOverlay.continuePlayingInBackground) {
								_mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
							} else {
								_mediaPlaybackManager.setFocusContent(AudioPlayable.this);
							}
							_mediaPlayer = _mediaUtils.getMediaPlayer();
							_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
							_mediaPlayer.setOnErrorListener(AudioPlayable.this);
							_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
							// The overlay URI may be swapped for a remote one before it is used as
							// the data source.
							_mediaPlayer.setDataSource(MainApplication.getAppContext(), _instantViewingUtils.getRemoteUriIfNecessary(_audioOverlay.uri));
							_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							_mediaPlayer.prepareAsync();
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
							reset();
							release();
						}
					} else if (_isMediaPlayerPrepared && _mediaPlayer.isPlaying() == false) {
						gainFocusAndStartPlaying();
					}
				} else {
					ret_val = false;
				}
				return ret_val;
			}

			@Override
			public boolean pause() {
				boolean ret_val = true;
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call pause() on main thread");
				}
				if (super.pause()) {
					if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
						DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
						_mediaPlayer.pause();
					}
					// Tracking stops even when the player was not playing or does not exist yet.
					_tracker.trackStop();
				} else {
					ret_val = false;
				}
				return ret_val;
			}

			@Override
			public void release() {
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call release() on main thread");
				}
				super.release();
				if (_mediaPlayer != null) {
					DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
					if (_progressListener != null) {
						_progressListener.onProgress(false, _seekProgress, _duration);
					}
					// Saves the current position before the player is freed so the next play
					// resumes from here.
					_seekProgress = _mediaPlayer.getCurrentPosition();
					_mediaPlayer.release();
					_mediaPlayer = null;
					_isMediaPlayerPrepared = false;
					abandonFocus();
				}
			}

			@Override
			public boolean reset() {
				boolean ret_val = true;
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call reset() on main thread");
				}
				// Position is cleared and reported before the base reset is checked, so the
				// listener sees 0 even when the reset is refused.
				_seekProgress = 0;
				if (_progressListener != null) {
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
				if (super.reset()) {
					DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
					if (_mediaPlayer != null) {
						_mediaPlayer.release();
						_mediaPlayer = null;
						_isMediaPlayerPrepared = false;
						abandonFocus();
					}
				} else {
					ret_val = false;
				}
				return ret_val;
			}

			@Override
			public boolean changeVolume(float volume) {
				boolean ret_val = false;
				if (super.changeVolume(volume)) {
					// An unprepared player is not touched; onPrepared applies the delegate's
					// stored volume instead.
					if (_mediaPlayer != null && _isMediaPlayerPrepared) {
						_mediaPlayer.setVolume(volume, volume);
					}
					ret_val = true;
				}
				return ret_val;
			}
		};
	}

	public void setProgressListener(ProgressListener progress_listener) {
		_progressListener = progress_listener;
		if (_progressListener != null) {
			// Posts an immediate update so a new listener gets the current state without waiting
			// for playback.
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	}

	public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
	}

	public Article getArticle() {
		return _article;
	}

	private void gainFocusAndStartPlaying() {
		DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
		// Playback only starts once focus is granted; a refusal puts the delegate into pause
		// instead of playing silently over other audio.
		int request = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_hasDeviceAudioFocus = true;
			_mediaPlayer.start();
			if (_progressListener != null) {
				_threadUtils.postOnUiThread(_progressRunnable, 0, true);
			}
		} else {
			_playDelegate.pause();
		}
	}

	private void abandonFocus() {
		// The flag makes this idempotent, so reset and release can both call it without abandoning
		// focus twice.
		if (_hasDeviceAudioFocus) {
			_hasDeviceAudioFocus = false;
			_audioManager.abandonAudioFocus(this);
		}
	}

	public OverlayTracker getTracker() {
		return _tracker;
	}

	/**
	 * Falls back to the overlay id when the article title is null or blank; for example a title of
	 * "  " yields the id, trimmed.
	 */
	public String getDisplayTitle() {
		String ret_val = _article.getTitle();
		if (ret_val == null || ret_val.trim().isEmpty()) {
			ret_val = _audioOverlay.id;
		}
		return ret_val.trim();
	}

	/**
	 * Uses the folio number when it has any non-blank text, returned as is; otherwise the trimmed
	 * magazine title, or an empty string when that is null.
	 */
	public String getDisplaySubtext() {
		String ret_val = _article.getFolio().getFolioNumber();
		if (ret_val == null || ret_val.trim().isEmpty()) {
			ret_val = _article.getFolio().getMagazineTitle();
			if (ret_val == null) {
				ret_val = "";
			} else {
				ret_val = ret_val.trim();
			}
		}
		return ret_val;
	}

	public int getDuration() {
		return _duration;
	}

	public int getProgress() {
		return _seekProgress;
	}

	/**
	 * Reports progress and reposts itself every interval for as long as the player is playing, so
	 * one post drives a whole playback run and ends with a final report once playing stops.
	 */
	private final Runnable _progressRunnable = new Runnable() {

		@Override
		public void run() {
			boolean play_state = false;
			if (_progressListener != null) {
				if (_mediaPlayer != null && _isMediaPlayerPrepared) {
					try {
						play_state = _mediaPlayer.isPlaying();
						_seekProgress = _mediaPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {
						// ignore
					}
					_progressListener.onProgress(play_state, _seekProgress, _duration);
					if (play_state) {
						_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
					}
				} else {
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
			}
			// Any run that finds no player or a stopped one also stops tracking.
			if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
				_tracker.trackStop();
			}
		}
	};

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type trigger_type) {
		if (action instanceof StartOverlayAction) {
			_playDelegate.play();
		} else if (action instanceof PauseOverlayAction) {
			_playDelegate.pause();
		} else if (action instanceof StopOverlayAction) {
			// Stop is reset followed by release, so the position returns to 0 and the player and
			// focus are freed.
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player this object has already replaced or released are ignored.
		if (mp != null && _mediaPlayer == mp) {
			DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
			_isMediaPlayerPrepared = true;
			_duration = _mediaPlayer.getDuration();
			boolean start_playing = false;
			if (_duration > 0 && _pauseAssetCount > 0) {
				// Makes updates frequent enough for the pause assets: a 2000 ms clip with 4 assets
				// gives 2000 / 4 / 2 = 250 ms, while 10000 ms with 5 assets gives 1000, capped to
				// 314.
				_progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
			}
			// Seeks to the saved position, so a player rebuilt after release resumes where the
			// last one stopped.
			_mediaPlayer.seekTo(_seekProgress);
			_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
			// Starts only when the delegate's state is PLAYING; any other state leaves the
			// prepared player idle at the seek position.
			switch (_playDelegate.getPlayState()) {
				case PLAYING:
					start_playing = true;
					break;
			}
			if (start_playing) {
				gainFocusAndStartPlaying();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null && _mediaPlayer == mp) {
			DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
			_tracker.trackStop();
			// Finishing resets the position to 0 and frees the player, so the next play starts
			// from the beginning.
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
				what, extra, _audioOverlay.id);
		// Returning false lets MediaPlayer go on to call onCompletion, which resets and releases
		// this overlay.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focus_change) {
		switch (focus_change) {
			case AudioManager.AUDIOFOCUS_GAIN:
				DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
				// Undoes the 0.2 duck volume set on a transient loss.
				_playDelegate.changeVolume(1.0f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
				_playDelegate.pause();
				// A permanent loss frees the player as well, while release keeps the position for
				// a later play.
				_playDelegate.release();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				DpsLog.d(DpsLogCategory.AUDIO,
						"Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
						_audioOverlay.id);
				_playDelegate.changeVolume(0.2f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
				_playDelegate.pause();
				break;
			default:
				DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focus_change, _audioOverlay.id);
				break;
		}
	}
}
