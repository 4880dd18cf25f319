/*
 * Plays a video from a data URI into this TextureView's surface and reports ready, progress, play
 * state, completion and errors to listeners. play() and prepare() create a player that prepares
 * asynchronously. onPrepared then restores the kept position, tells the ready listeners and starts
 * playback if a play is still pending. While playing, a UI-thread runnable reports the position
 * until pause, completion, error or release removes it. The Surface comes from the SurfaceTexture,
 * either when the texture becomes available or when a player is created, and is handed to any live
 * player. Every player callback is checked against the current player, so callbacks from a freed
 * player do nothing.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.MediaUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Plays a video into a TextureView. The player is created on the first play() or prepare() and
 * freed by unprepare() or close(); the data URI, the position and the listeners survive both.
 * The picture keeps its aspect ratio inside the view. Touches are consumed only once a click
 * listener makes the view clickable.
 */
public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * UNPREPARED: no prepared player (none yet, or still preparing). READY: prepared, not
     * playing. PLAYING: the player is running.
     */
    public enum State {
        UNPREPARED, READY, PLAYING
    }

    /**
     * Besides player errors, this also hears a failed set-up in createMediaPlayer, with
     * MEDIA_ERROR_UNKNOWN and extra 0.
     */
    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * Heard from onCompletion, after the final position has been reported and any NO play state
     * has been sent.
     */
    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    /**
     * Called each time a player has been prepared, before a pending play starts.
     */
    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Called with the position in milliseconds while playing.
     */
    public interface OnProgressListener {
        void onProgress(int progressMs);
    }

    /**
     * YES is sent only from startPlayer. NO is sent from pause, completion, error and unprepare,
     * and only when the state was PLAYING. Dropping a pending play that never started sends
     * nothing.
     */
    public interface OnPlayStateChangeListener {
        enum Playing {
            YES, NO
        }

        void onPlayStateChange(Playing playing);
    }

    /** Progress polling period in milliseconds. */
    private static final int PROGRESS_INTERVAL = 250;

    @Inject SignalFactory _signalFactory;
    @Inject MediaUtils _mediaUtils;
    @Inject ThreadUtils _threadUtils;

    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    /**
     * Dispatch iterates over a snapshot of the list, so a listener may add or remove listeners
     * while it is being called.
     */
    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<>();
    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<>();
    private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Read only when a player is created, so a new URI takes effect on the next player, not the
     * current one.
     */
    private Uri _dataUri = null;
    private Dimension _size = null;
    /**
     * Non-null from createMediaPlayer until releaseMediaPlayer. While it is non-null and the state
     * is UNPREPARED, the player is still preparing.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Owned by this view. It is released when the texture is destroyed or replaced, or by close().
     */
    private Surface _surface = null;
    private State _state = State.UNPREPARED;
    /** Set by play() until playback really starts, so a play requested while preparing is kept. */
    private boolean _playPending = false;
    /** Position kept while there is no prepared player, applied once it is prepared. */
    private int _position = 0;
    /**
     * Set in onPrepared and not reset on release, so it keeps the last prepared player's value.
     */
    private int _duration = 0;
    /**
     * Reported by the player and 0 until then. updateTransform does nothing while either dimension
     * is 0.
     */
    private int _videoWidth = 0;
    private int _videoHeight = 0;

    public CustomVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The injected factory creates the signal below, so injection runs first.
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        // Routes the texture's availability, size and destruction to the callbacks at the end of
        // this class.
        setSurfaceTextureListener(this);
    }

    public void setDataUri(Uri uri) {
        _dataUri = uri;
    }

    /**
     * Sets the size the view asks for when measured (the overlay bounds).
     */
    public void setSize(Dimension size) {
        _size = size;
        // Asks for a new layout so onMeasure applies the new size.
        requestLayout();
    }

    public void addOnReadyListener(OnReadyListener listener) {
        // A listener already present, by equals, is not added again, so it is never called twice
        // per event.
        if (!_readyListeners.contains(listener)) {
            _readyListeners.add(listener);
        }
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        if (!_finishedListeners.contains(listener)) {
            _finishedListeners.add(listener);
        }
    }

    public void addOnErrorListener(OnErrorListener listener) {
        if (!_errorListeners.contains(listener)) {
            _errorListeners.add(listener);
        }
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        if (!_playStateListeners.contains(listener)) {
            _playStateListeners.add(listener);
        }
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        if (!_progressListeners.contains(listener)) {
            _progressListeners.add(listener);
        }
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    /**
     * Dispatched with this view just before a media player is created.
     */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    public State getState() {
        return _state;
    }

    public boolean isPrepared() {
        // A player that is still preparing counts as unprepared, so seekTo and getProgress leave
        // it alone.
        return _state != State.UNPREPARED;
    }

    /**
     * @return true while playing, and also while a requested play waits for the player.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || _playPending;
    }

    /**
     * Creates and prepares a player if there is none. The ready listeners hear when it is
     * prepared; playback does not start unless play() is called.
     */
    public void prepare() {
        // Does nothing while a player exists, even one still preparing. It never sets a pending
        // play.
        if (_mediaPlayer == null) {
            createMediaPlayer();
        }
    }

    /**
     * Starts playback, preparing a player first if needed.
     */
    public void play() {
        // Set first so that onPrepared starts playback once preparation ends. If a player is still
        // preparing, or is already PLAYING, nothing more happens here.
        _playPending = true;
        if (_mediaPlayer == null) {
            createMediaPlayer();
        } else if (_state == State.READY) {
            startPlayer();
        }
    }

    public void pause() {
        // Cleared even when not PLAYING, which cancels a play still waiting for preparation.
        _playPending = false;
        if (_state == State.PLAYING) {
            // The position is read before pausing, so the kept value matches where the picture
            // stopped.
            _position = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
            _state = State.READY;
            stopProgressUpdates();
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Moves to the given position; without a prepared player the position is kept for later.
     *
     * @param ms position in milliseconds
     * @param notifyProgress whether the progress listeners hear the new position
     */
    public void seekTo(int ms, boolean notifyProgress) {
        // Kept even without a prepared player. For example, seekTo(5000, false) during preparation
        // stores 5000, and onPrepared then seeks the new player to 5000.
        _position = ms;
        if (isPrepared()) {
            _mediaPlayer.seekTo(ms);
        }
        if (notifyProgress) {
            // Listeners hear the requested value, not a position read back from the player.
            dispatchProgress(ms);
        }
    }

    /**
     * @return the duration in milliseconds, 0 until a player has been prepared
     */
    public int getDuration() {
        return _duration;
    }

    /**
     * @return the current position in milliseconds
     */
    public int getProgress() {
        if (isPrepared()) {
            // The cached value is refreshed, so it survives a later release.
            _position = _mediaPlayer.getCurrentPosition();
        }
        return _position;
    }

    /**
     * Frees the player, keeping the data URI, the position and the listeners.
     */
    public void unprepare() {
        _playPending = false;
        if (_mediaPlayer != null) {
            // Read before releaseMediaPlayer, which resets the state to UNPREPARED.
            boolean wasPlaying = _state == State.PLAYING;
            // A player still preparing has no meaningful position, so the kept value stays as it
            // was.
            if (isPrepared()) {
                _position = _mediaPlayer.getCurrentPosition();
            }
            releaseMediaPlayer();
            if (wasPlaying) {
                dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
        }
    }

    /**
     * Frees the player and the surface.
     */
    public void close() {
        // The player is freed before the surface it draws into.
        unprepare();
        if (_surface != null) {
            _surface.release();
            _surface = null;
        }
    }

    private void createMediaPlayer() {
        // Listeners run while _mediaPlayer is still null, or still the old value.
        _creatingMediaPlayerSignal.dispatch(this);

        _mediaPlayer = _mediaUtils.getMediaPlayer();
        // All callbacks are registered before prepareAsync, so the prepared or error callback
        // cannot be missed.
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            _mediaPlayer.setDataSource(getContext(), _dataUri);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Covers a texture that exists while no Surface is held. If there is no texture yet,
            // the player prepares without a surface, and onSurfaceTextureAvailable attaches one
            // later.
            if (_surface == null && getSurfaceTexture() != null) {
                _surface = new Surface(getSurfaceTexture());
            }
            if (_surface != null) {
                _mediaPlayer.setSurface(_surface);
            }
            // Returns at once; onPrepared or onError follows later on the player's callback
            // thread.
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Failed to set up the video player for %s", _dataUri);
            // Kept because releaseMediaPlayer nulls the field. The error listeners receive this
            // already released instance.
            MediaPlayer failed = _mediaPlayer;
            // Cleared so that isPlaying reports false after the failure.
            _playPending = false;
            releaseMediaPlayer();
            dispatchError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releaseMediaPlayer() {
        // With the state set to UNPREPARED as well, no progress poll can reach a released player.
        stopProgressUpdates();
        _mediaPlayer.release();
        _mediaPlayer = null;
        _state = State.UNPREPARED;
    }

    /**
     * Called only when the player is READY, from play() or onPrepared.
     */
    private void startPlayer() {
        _mediaPlayer.start();
        _state = State.PLAYING;
        _playPending = false;
        dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
        // A zero delay makes the first progress report follow the start right away.
        _threadUtils.postOnUiThread(_progressRunnable, 0, true);
    }

    private void stopProgressUpdates() {
        _threadUtils.removeUiThreadRunnable(_progressRunnable);
    }

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A poll that runs after pause or release ends the chain instead of rescheduling.
            if (_state == State.PLAYING) {
                dispatchProgress(getProgress());
                _threadUtils.postOnUiThread(_progressRunnable, PROGRESS_INTERVAL, true);
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been freed is ignored.
        if (mp != _mediaPlayer) {
            return;
        }
        // Set before the listeners run, so inside onReady isPrepared is true and seekTo or play
        // act on the player directly.
        _state = State.READY;
        _duration = mp.getDuration();
        // Restores the position kept from an earlier player or an early seek; 0 means start from
        // the beginning without seeking.
        if (_position > 0) {
            mp.seekTo(_position);
        }
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        // A listener may have started, paused or freed the player meanwhile.
        if (_playPending && _state == State.READY && _mediaPlayer == mp) {
            startPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != _mediaPlayer) {
            return;
        }
        // Polling stops first, so the final report below is the last one.
        stopProgressUpdates();
        _position = mp.getCurrentPosition();
        dispatchProgress(_position);
        boolean wasPlaying = _state == State.PLAYING;
        _playPending = false;
        // The player stays prepared, so a later play() calls startPlayer directly without
        // preparing again.
        _state = State.READY;
        if (wasPlaying) {
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != _mediaPlayer) {
            // A stale player's error is ignored but still reported as handled.
            return true;
        }
        DpsLog.e(DpsLogCategory.VIDEO, "Video player error (what=%d, extra=%d) for %s", what, extra, _dataUri);
        _playPending = false;
        // Listeners hear the error while the player has not yet been released.
        dispatchError(mp, what, extra);
        // A listener may already have freed the player.
        if (_mediaPlayer == mp) {
            boolean wasPlaying = _state == State.PLAYING;
            // A later play() creates a new player, which seeks to the position last kept in
            // _position.
            releaseMediaPlayer();
            if (wasPlaying) {
                dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
        }
        // Handled here, so the player does not go on to call onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        _videoWidth = width;
        _videoHeight = height;
        // If the view has no size yet, updateTransform returns early and onSizeChanged applies the
        // transform later.
        updateTransform();
    }

    private void dispatchError(MediaPlayer mp, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }
    }

    private void dispatchProgress(int progressMs) {
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(progressMs);
        }
    }

    private void dispatchPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    /**
     * Scales the picture down on one axis so it keeps its aspect ratio, centred in the view.
     */
    private void updateTransform() {
        // TextureView stretches the picture to fill the view, so one axis is scaled back to
        // restore the ratio. For a 1000x500 view (aspect 2.0) and a 1920x1080 video (1.778),
        // scaleX = 1.778 / 2.0 ≈ 0.889, so the picture is about 889 px wide with about 55 px empty
        // on each side.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Nothing can be computed until both the video size and the view size are known.
        if (_videoWidth <= 0 || _videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float viewAspect = (float) viewWidth / viewHeight;
        float videoAspect = (float) _videoWidth / _videoHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        if (videoAspect > viewAspect) {
            // A wider video is squeezed vertically, leaving bands above and below.
            scaleY = viewAspect / videoAspect;
        } else {
            scaleX = videoAspect / viewAspect;
        }
        Matrix matrix = new Matrix();
        // Scaling about the centre splits the empty space evenly on both sides.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // resolveSize lets the parent's spec win: a requested 400 under an AT_MOST 300 spec
            // gives 300, an EXACTLY spec gives the spec's size, and UNSPECIFIED gives 400.
            setMeasuredDimension(resolveSize(_size.width, widthMeasureSpec), resolveSize(_size.height, heightMeasureSpec));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the view's aspect, so the scale is recomputed.
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A previous Surface is released before it is replaced, so only one is held at a time.
        if (_surface != null) {
            _surface.release();
        }
        _surface = new Surface(surfaceTexture);
        if (_mediaPlayer != null) {
            // Attaches the surface to a player created before the texture existed.
            _mediaPlayer.setSurface(_surface);
        }
        updateTransform();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (_mediaPlayer != null) {
            // The player is detached before the surface is released.
            _mediaPlayer.setSurface(null);
        }
        if (_surface != null) {
            _surface.release();
            _surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
