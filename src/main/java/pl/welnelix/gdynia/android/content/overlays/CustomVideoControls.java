/*
 * Builds an overlay of play/pause, fullscreen and seek controls for a CustomVideoView and keeps it
 * in step with that view. Once setCustomVideoView registers this object as the view's ready,
 * progress and play-state listener, the video drives the seek bar's range and position and the
 * play button's icon. User input goes the other way: button taps are published through two signals
 * created from the injected SignalFactory, while seek-bar drags call the video view directly,
 * pausing it during the drag and resuming afterwards if it had been playing. Each interaction
 * restarts a 4-second timer that hides the controls.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

/**
 * A set of controls that are displayed over the {@link pl.welnelix.gdynia.android.content.overlays.CustomVideoView}.
 * The hiding of the controls are controlled by code and use the view's visibility.
 */
public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

    public enum FullscreenState {
        YES, NO
    }

    @Inject
    SignalFactory _signalFactory;

    private CustomVideoView _videoView;
    private SeekBar _seekBar;
    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;

    /**
     * Position to apply in onReady, once the seek bar's max is known.
     */
    private int _seekToWhenReady = 0;
    /**
     * Set by onStartTrackingTouch when a drag starts during playback and cleared by
     * onStopTrackingTouch, so playback resumes only if it was running.
     */
    private boolean _wasPlaying;

    /**
     * INVISIBLE keeps the layout's space. Because setHideTimerEnabled only arms the timer while
     * the view is VISIBLE, no new timer starts after this runs until the view is made visible
     * again.
     */
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    @SuppressWarnings("ConstantConditions")
    public CustomVideoControls(final Context context) {
        super(context);

        // Injection must come before the signals are created, because _signalFactory stays null
        // until the object graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        initView();
    }

    @SuppressWarnings("ConstantConditions")
    public CustomVideoControls(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_custom_video_controls, this);
        _togglePlayButton = (ImageButton) findViewById(R.id.toggle_play);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a video view is set. The signal carries the requested
                // state, which is the opposite of the current one, and this handler does not
                // change playback itself.
                if (_videoView != null) {
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal
                                .dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal
                                .dispatch(IPlayable.PlayState.PLAYING);
                    }
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageButton) findViewById(R.id.fullscreen_button);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fullscreen signal has no payload, so it dispatches null for Void.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) findViewById(R.id.seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Set the {@link pl.welnelix.gdynia.android.content.overlays.CustomVideoView} that will use these controls
     *
     * @param videoView the video view
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        // Detaches from the previous video view so that view no longer drives these controls. The
        // new view must be non-null, since it is dereferenced right away.
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        _videoView = videoView;
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    /**
     * Set the positon of the seek bar (by default 0)
     *
     * @param progress the requested position
     */
    public void setSeekBarProgress(int progress) {
        // The value is stored as well as set because SeekBar clamps progress to its current max.
        // For example, 5000 against the default max of 100 becomes 100 until onReady restores
        // 5000.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    /**
     * Sets to hide or not.
     *
     * @param hide whether to (re)start the timer that hides the controls
     */
    public void setHideTimerEnabled(boolean hide) {
        // Only do stuff when visible
        if (getVisibility() == View.VISIBLE) {
            // Removing the callback before posting keeps at most one pending hide, so each call
            // moves the deadline to 4000 ms from now.
            if (hide) {
                // Wait 4 seconds, then hide
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4 * 1000);
            } else {
                // Remove existing callbacks so the controls don't disappear (yet)
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    /**
     * Only swaps the button icon between the minimize and maximize drawables; switching the
     * display to fullscreen is left to the caller.
     */
    void setFullscreenState(FullscreenState state) {
        if (state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }

        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.flame_fullscreen_minimize_select));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.flame_fullscreen_maximize_select));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    @Override
    public void onReady() {
        if (_videoView != null) {
            _seekBar.setMax(_videoView.getDuration());
            // The max is set to the video duration first, so the saved position is not clamped to
            // the old range.
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int progress) {
        // A programmatic setProgress reaches onProgressChanged with fromUser false, so playback
        // updates never cause a seek back into the video.
        _seekBar.setProgress(progress);
    }

    @Override
    public void onPlayStateChange(final CustomVideoView.OnPlayStateChangeListener.Playing playing) {
        Resources resources = getResources();

        if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.videocontrol_pause_select));
        } else {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.videocontrol_play_select));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, to the bar's current progress, and each one restarts the hide
        // timer.
        if (_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            // In any other state _wasPlaying keeps its value. The video is paused either way, so
            // its position does not move while the bar is being dragged.
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }

            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            if (_wasPlaying) {
                _videoView.play();
            }

            // Reset so the next drag starts from a clean state, even if the video was not playing.
            _wasPlaying = false;
        }
    }
}
