package pl.welnelix.gdynia.android.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.analytics.overlays.VideoOverlayTracker;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.folioview.model.ContentViewModel;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.model.VideoOverlayViewModel;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.DpsActivity;

/** Displays a local or remote video inside a container and provides an interface to the user to
  * control the playback. */
public class FullscreenVideoActivity
	extends DpsActivity
    implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener
{
    /** Gives this activity access to the folio view model. */
    @Inject
    FolioViewModel _folioViewModel;

	@Inject
	InstantViewingUtils _instantViewingUtils;

	/** The view model for this video. */
	private VideoOverlayViewModel _videoViewModel;

    /** The track helper for tracking video overlay events. */
    private VideoOverlayTracker _tracker;

	/** Video rendering view. */
	private CustomVideoView _videoView = null;

	/** Video control panel. Provides playback controls to the user. */
	private CustomVideoControls _videoControls = null;

	/** True until the video view has reported ready for the first time. */
	private boolean _isFirstTimeBeingReady = true;

	/** Controls the dispatch of the start event when it may be necessary to simulate a start
      * event. */
	private boolean _needsAnalyticsStartEvent = false;

	/***********************************************
	 *	Initialization
	 **********************************************/

	/** Constructor. */
	public FullscreenVideoActivity()
	{
		super();
		// Injection runs in the constructor, not in onCreate, so both injected fields are already
		// set when onCreate reads them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/** Called when an activity becomes active for the first time. */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // Grab the video model.
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // The activity cannot run without the overlay, and failing here happens before any
        // listener or signal is bound.
        if (_videoViewModel == null)
            throw new IllegalStateException("View model did not contain the video overlay"); //$NON-NLS-1$
        _tracker = _videoViewModel.getTracker();

        // Bind to the play state signal on the model, in order to close the video
        // if the model is updated to not be in the playing state.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		// Grab the model and set up the layout:
		VideoOverlay model = _videoViewModel.model;
        setContentView(R.layout.fullscreen_video);

        // Grab a reference to the video view.
        _videoView = (CustomVideoView)findViewById(R.id.fullscreenVideo);

        // Compute local or remote URI and assign it to the video view.
        _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(model.uri));

        // Bind to various video view events.
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);

		// Provide the video with a simple click listener so it responds to taps by toggling
		// its video controls.
		_videoView.setOnClickListener
				(new View.OnClickListener() { public void onClick(View view) {
                     // Taps toggle the controls only when the overlay allows pausing; otherwise
                     // nothing here shows the controls, which start invisible.
                     if (((VideoOverlay)_videoViewModel.model).allowPause)
                         toggleControlVisibility();
                 }});

		// Grab a reference to the video control panel:
		_videoControls = (CustomVideoControls)findViewById(R.id.fullScreenPlaybackControls);
        _videoControls.setCustomVideoView(_videoView);

		// Set the default visibility for the video controls to be invisible.
		_videoControls.setVisibility(View.INVISIBLE);

		// Tell the video controls the toggle button should be in fullscreen mode.
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);

        // Bind to the fullscreen and play toggle button signals.
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// If the saved seek time is same as finished seek time, the video has finished
		// playing and the model has not been cleaned up yet. So, clean up the model now.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
		    _videoViewModel.reset();
	}

    /***********************************************
     * Video Control Interface
     **********************************************/

	@Override
	public void onReady()
	{
		// Seek to the saved seek time(if any).
		int seekTime = _videoViewModel.getSeekTime();
		// The saved position is restored on every ready, including after a configuration change,
		// and the seek bar is kept in step with it.
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Only start the video if we were playing last time, or if the video does not play in
		// context and this is the first time the player is ready.
		if (_videoViewModel.isPlaying() || (!((VideoOverlay)_videoViewModel.model).playInContext && _isFirstTimeBeingReady))
		{
			// Track a start event if the video does not play in context, otherwise the playback
			// was already started before, so track a resume event.
            _needsAnalyticsStartEvent = false;
            // A video that does not play in context begins here, so a start is tracked. An
            // in-context video continues playback begun inline, so only a resume is tracked. The
            // flag is cleared just above so the play button handler does not track a second start.
            if (!((VideoOverlay)_videoViewModel.model).playInContext)
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            else
                _tracker.trackVideoResume(_videoView.getProgress());
			_videoView.play();
		}

		// Cleared after the first ready, so later readies, such as after onResume prepares again,
		// auto-play only if the model says the video was playing.
		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onFinishedPlaying()
	{
	    // Track that we stopped the video. A video that does not play in context tracks its stop in
	    // onDestroy.
	    if (((VideoOverlay)_videoViewModel.model).playInContext)
            _tracker.trackVideoStop(_videoView.getProgress());

		// Set our video view model to have a finished seek time and then reset the view model.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		// The finished seek time is stored before reset. onCreate compares the saved seek time
		// against it to spot a finished video whose model was not reset.
		_videoViewModel.reset();

		// Finish the activity now that we've finished the video.
		finish();
	}

	/***********************************************
	 *	Activity Lifecycle
	 **********************************************/

	@Override
	protected void onPause()
    {
	    // Call the superclass to handle pausing.
		super.onPause();

        // Make sure we have a prepared video before accessing any state.
		if (_videoView.isPrepared())
        {
			// Save the seek time without dispatching a change.
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// If we are changing configuration or finishing, keep the current playing state.
			// Otherwise store a non-playing state, so the video doesn't start right back.
			if (isChangingConfigurations() || isFinishing())
			{
				// The current playing state is kept so the recreated activity, or the listeners
				// notified in onDestroy, see it. DispatchChange.NO keeps model listeners quiet
				// until onDestroy dispatches.
				boolean restoreState = (_videoView.getState() == CustomVideoView.State.PLAYING);
				_videoViewModel.setPlaying(restoreState, _videoView, ContentViewModel.DispatchChange.NO);
			}

			else _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
		}

		// If the video is playing, track a video pause event and pause it, based on the actual
		// player state.
		if (_videoView.getState() == CustomVideoView.State.PLAYING)
		{
		    // The model state is saved above before pausing. If the order were swapped, the saved
		    // playing flag would always read false.
		    _tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}

		// Undo the prepare call made in onResume.
		_videoView.unprepare();
	}

	@Override
	protected void onResume()
    {
		super.onResume();
	    // Set on every resume so the first user play afterwards tracks a fresh start, unless
	    // onReady auto-plays and clears it first.
	    _needsAnalyticsStartEvent = true;
		// Balanced by the unprepare call in onPause.
		_videoView.prepare();
	}

	@Override
	protected void onDestroy()
    {
		super.onDestroy();

		// Only dispatch the final playing state and seek time when the activity is finishing.
		if (isFinishing())
		{
			// These re-dispatch the values saved in onPause unchanged. This is the first point
			// where model listeners are told about them.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

            // Track that we stopped the video.
		    if (!((VideoOverlay)_videoViewModel.model).playInContext)
		        _tracker.trackVideoStop(_videoView.getProgress());
		}

		// Close the video view.
		_videoView.close();

		// Unbind from the play state signal bound in onCreate.
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
	}

	@Override
	public void finish()
    {
	    // Finish the activity as usual.
	    super.finish();

		// Override the transition animations with 0 so the activity closes without animation.
		overridePendingTransition(0, 0);
	}

	/***********************************************
	 *	Intents
	 **********************************************/

	@Override
	protected void onNewIntent(Intent intent)
    {
		// Recreate the activity when it receives a new intent.
		recreate();
	}

    /***********************************************
     *  Media Player Event Handling/Dispatching
     **********************************************/

	@Override
	public void onError(MediaPlayer mp, int what, int extra)
	{
		// Log the reason for the error.
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra); //$NON-NLS-1$

		// Stop the video from playing just like if it were completed.
		onFinishedPlaying();
	}

	/***********************************************
	 * 	UI / User Interface
	 **********************************************/

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
    {
		// Spy on touch actions so the timer that fades out the video controls can also be paused and
		// resumed if the user is interacting with the video controls.
		boolean result = super.dispatchTouchEvent(ev);

		// Only consider pausing and resuming the hide timer if the controls are currently visible.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			// Pause the timer while the user is touching.
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				_videoControls.setHideTimerEnabled(false);

			// Resume the timer when our gesture is completed.
			else if (ev.getAction() == MotionEvent.ACTION_UP)
				_videoControls.setHideTimerEnabled(true);
		}

		// Relinquish the result.
		return result;
	}

    /**
     * A stop is tracked only when the activity leaves the screen for a reason other than a
     * configuration change or finishing. Finishing tracks its stop in onDestroy or
     * onFinishedPlaying instead.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (!isChangingConfigurations() && !isFinishing())
            _tracker.trackVideoStop(_videoView.getProgress());
    }

	/** Handles visibility toggle for the video controls. */
	private void toggleControlVisibility()
	{
		// Simulate an article start when it is tapped.
	    _tracker.trackStart(false);

		// Toggle the visibility between invisible and visible.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			// The hide timer is turned off before hiding and on only after showing, so it runs
			// only while the controls are visible.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else
		{
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	/***********************************************
	 *	Event Handlers / Signals
	 **********************************************/

    /** Handles clicks to our fullscreen button. */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void arg0)
        { finish(); }
    };

	/** Closes the video any time the model is set to not playing. */
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object arg0)
		{
			// A dispatch whose argument is this handler itself is ignored. Any other dispatch that
			// leaves the model not playing closes the video and the activity.
			if (arg0 != this && !_videoViewModel.isPlaying())
			{
				_videoView.close();
				finish();
			}
		}
	};

	/** Handles state changes to our VideoControls instance. */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>(){
		@Override
		public void onDispatch(IPlayable.PlayState playState)
		{
			// Only PLAYING and PAUSED are accepted; any other state throws.
			if (playState == IPlayable.PlayState.PLAYING)
			{
			    // Only the first play after a resume tracks an article start and a video start.
			    // Every play, that one included, also tracks a resume.
			    if (_needsAnalyticsStartEvent)
			    {
		            _needsAnalyticsStartEvent = false;
		            _tracker.trackStart(false);
    				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			    }
	            _tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			}
			else if (playState == IPlayable.PlayState.PAUSED)
            {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
			}
            else
                throw new IllegalArgumentException("Unexpected play state: " + playState); //$NON-NLS-1$
		}

	};
}
