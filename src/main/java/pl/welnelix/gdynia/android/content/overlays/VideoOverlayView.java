/*
 * Shows a video overlay, either in place through a CustomVideoView or by handing the shared view
 * model to FullscreenVideoActivity. Play, pause, release and reset requests go through
 * _playDelegate, which, when its base class accepts the change, runs the matching private method
 * on the UI thread. _lifecycleDelegate turns folio visibility events into prepare, unload, reset
 * and auto-start. Overlay start actions are tracked with two execution delegates: pending until a
 * play starts, then current until playback finishes, is superseded, reset or fails. View-model
 * signals keep seek and playing state in step with other views sharing the model, and each handler
 * ignores dispatches whose source is this view's own video view.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.analytics.overlays.VideoOverlayTracker;
import pl.welnelix.gdynia.android.content.IPlayableContent;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.delegates.ContentPlayDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.content.overlays.binding.IOverlayActionTarget;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PauseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StartOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StopOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.folioview.model.ContentViewModel;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.model.VideoOverlayViewModel;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class VideoOverlayView extends FrameLayout
		implements ITrackableOverlay,
		IPlayableContent,
		CustomVideoView.OnErrorListener,
		CustomVideoView.OnFinishedListener,
		CustomVideoView.OnPlayStateChangeListener,
		CustomVideoView.OnReadyListener,
		IOverlayView,
		IOverlayActionTarget,
		HasOnDoubleTapListener,
		HasOnGestureListener
{
	// Injected dependencies
	@Inject
	FolioViewGestureDetector _gestureDetector;

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	MediaPlaybackManager _mediaManager;

	@Inject
	ThreadUtils _threadUtils;
	
	/**
	 * Used once in initView to rewrite the model URI before it is given to the video view.
	 */
	@Inject
	InstantViewingUtils _instantViewingUtils;
	
	// UI components
	private CustomVideoView _videoView = null;
	/**
	 * _videoView is only looked up when the model plays in context, so it stays null otherwise;
	 * all three stay null if initView finds no bounds for the orientation.
	 */
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;

	// Core members
	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	private final VideoOverlayTracker _tracker;
	private final ContentPlayDelegate _playDelegate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	// Miscellaneous members
	private boolean _listeningToViewModel = false;
	/**
	 * Delegate of the start action now being carried out: taken over from the pending slot when
	 * play() runs, and completed by onFinishedPlaying. A later play or start, reset or a player
	 * error cancels it.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Delegate of a start action whose play has been posted but has not yet run; play() promotes
	 * it to the current slot.
	 */
	private IOverlayActionTarget.ExecutionDelegate _pendingExecutionDelegate = null;
	/**
	 * Set by play() and cleared by reset(). While false, onReady restores the model's seek time
	 * and a single tap starts playback instead of toggling.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so a release() that happens inside that call
	 * skips trackVideoStop.
	 */
	private boolean _launchingFullScreen = false;

	/**
	 * De/Initialization
	 */
	public VideoOverlayView(
			Context context,
			Article article,
			VideoOverlayViewModel videoViewModel,
			Orientation orientation,
			OverlayBindingActionService actionService,
			ActivityLifecycleService lifecycleService,
			SignalFactory signalFactory)
	{
		super(context);

		_article = article;
		_videoViewModel = videoViewModel;
		_orientation = orientation;

		// Injection must come before initView, which uses _instantViewingUtils, and before the
		// delegates below, which use _threadUtils and _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();

		initView();

		// Exposes the model's automation description as this view's content description when one
		// is set.
		if (_videoViewModel.model.contentDescriptionForAutomation != null)
		{
			this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		_playDelegate = new ContentPlayDelegate(this)
		{
			@Override
			public boolean play()
			{
				boolean started = false;
				// The base play result is bypassed when the model does not play in context, so a
				// fullscreen launch is scheduled on every request. Returning true only means the
				// UI-thread play was queued; the private play() still does nothing unless the
				// lifecycle state is IN_VIEW.
				if ((super.play() || !((VideoOverlay) _videoViewModel.model).playInContext))
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.play();
						}
					});

					started = true;
				}

				return started;
			}

			@Override
			public boolean pause()
			{
				boolean paused = false;
				// The UI-thread pause is queued only when the base delegate accepted the change,
				// so repeated pauses do not re-pause the video view.
				if (super.pause())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.pause();
						}
					});

					paused = true;
				}

				return paused;
			}

			@Override
			public void release()
			{
				// Unlike play, pause and reset, release always schedules the UI-thread release,
				// whatever the base call did.
				super.release();

				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						VideoOverlayView.this.release();
					}
				});
			}

			@Override
			public boolean reset()
			{
				boolean reset = false;
				if (super.reset())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.reset();
						}
					});

					reset = true;
				}

				return reset;
			}

			@Override
			public boolean changeVolume(float volumeFactor)
			{
				return super.changeVolume(volumeFactor);
			}
		};

		// Auto-start behaviour and its delay come straight from the model; the overridden
		// callbacks below add preparing, tracking and unloading on top of the base lifecycle
		// handling.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this,
				actionService,
				_videoViewModel.model.autoStart,
				_videoViewModel.model.autoStartDelay,
				_executor,
				lifecycleService,
				signalFactory)
		{
			@Override
			public void onNear(int folioIndex, WindowLocation location)
			{
				super.onNear(folioIndex, location);

				// Subscribing to the view model early lets seek and play changes made elsewhere
				// reach this view before it is on screen; prepare() is safe to call again from
				// onInView.
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onInView()
			{
				super.onInView();

				_tracker.trackView();

				VideoOverlayView.this.prepare();
			}

			@Override
			public void onAutoStart()
			{
				// Does not call super; it records the start with true, unlike the false used in
				// play(), and then plays through the delegate so its state is updated.
				_tracker.trackStart(true);

				VideoOverlayView.this.getPlayDelegate().play();
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();

				VideoOverlayView.this.unload();
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();

				// Reset runs before unload so playback is stopped and rewound and the pending
				// actions are cancelled before the video view is closed.
				_playDelegate.reset();

				VideoOverlayView.this.unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState()
			{
				// Always reports full readiness, regardless of how far the video has loaded.
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object blocker)
			{
				boolean isAdded = false;
				// While the video is playing, visibility blockers are refused and false is
				// returned, so nothing can hide a playing overlay.
				if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING)
					isAdded = super.addVisibilityBlocker(blocker);
				else
					isAdded = false;
				return isAdded;
			}

		};

		// If the shared model already says it is playing, for example after returning from another
		// view of the same overlay, playback resumes on construction.
		if (_videoViewModel.isPlaying())
			_playDelegate.play();
	}

	private void initView()
	{
		// Bounds are picked by orientation. A null entry means the overlay has no layout for this
		// orientation, so the method logs and returns without inflating anything.
		Rect bounds =
			_orientation == Orientation.PORTRAIT
				? ((VideoOverlay) _videoViewModel.model).portraitBounds
				: ((VideoOverlay) _videoViewModel.model).landscapeBounds;

		if (bounds == null)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
			return;
		}

		// The overlay is sized exactly to the bounds: a Rect of 0,0,640,360 gives 640 by 360
		// layout params.
		setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));

		inflate(getContext(), R.layout.overlay_video, this);

		_videoControls = (CustomVideoControls) findViewById(R.id.overlay_video_customvideocontrols);

		// Only in-context playback needs the video view: it listens to this view's callbacks,
		// sizes itself to the bounds and feeds the controls, whose toggle and fullscreen signals
		// come back to the handlers below.
		if (_videoViewModel.model.playInContext)
		{
			_videoView = (CustomVideoView) findViewById(R.id.overlay_video_customvideoview);
			_videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(_videoViewModel.model.uri));
			_videoView.addOnFinishedListener(this);
			_videoView.addOnReadyListener(this);
			_videoView.addOnErrorListener(this);
			_videoView.addOnPlayStateChangeListener(this);
			_videoView.setSize(new Dimension(bounds.width(), bounds.height()));
			_videoControls.setCustomVideoView(_videoView);
			_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
			_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
			_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
		}

		// Both the video container and the controls start hidden; playVideo shows the container,
		// and single taps toggle the controls.
		_videoContainer = findViewById(R.id.videoOverlayView);
		_videoContainer.setVisibility(View.INVISIBLE);
		_videoControls.setVisibility(View.INVISIBLE);
	}

	private void prepare()
	{
		// The flag keeps handlers from being added twice, since prepare() runs from both onNear
		// and onInView.
		if (_videoViewModel.model.playInContext && !_listeningToViewModel)
		{
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}

	/**
	 * Closes the in-context video view and drops the view-model handlers; the flag ensures removal
	 * only follows an earlier add. Does nothing when the model does not play in context.
	 */
	public void unload()
	{
		if (_videoViewModel.model.playInContext)
		{
			_videoView.close();

			if (_listeningToViewModel)
			{
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	/**
	 * IOverlayView
	 */

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		// Reports that no layer type change was applied.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		return 0;
	}

	/**
	 * Player interaction
	 */

	private void play()
	{
		// Outside the IN_VIEW lifecycle state the whole call is a no-op, even though the play
		// delegate already reported it as started.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			_tracker.trackStart(false);

			// A play supersedes the current action, whose delegate is cancelled rather than
			// completed; a start action waiting for this play takes its place.
			if (_currentExecutionDelegate != null)
			{
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}

			_currentExecutionDelegate = _pendingExecutionDelegate;
			_pendingExecutionDelegate = null;

			// Marking the play means later taps toggle play and pause instead of starting again,
			// and onReady no longer overrides the position.
			_hasPlayedSinceLastReset = true;
			_lifecycleDelegate.manuallyStart();

			if (_videoViewModel.model.playInContext)
				playVideo();
			else
				launchFullScreenActivity();
		}
	}

	private void launchFullScreenActivity()
	{
		// Works out whether the fullscreen player should start playing. For in-context video it
		// uses the video view's real state once prepared, otherwise the model's flag; for a
		// fullscreen-only model it is always true.
		boolean playing = _videoViewModel.isPlaying();

		if (_videoViewModel.model.playInContext)
		{
			playing =
				_videoView.isPrepared()
					? _videoView.getState() == CustomVideoView.State.PLAYING
					: playing;
			_videoView.pause();
		}
		else
		{
			playing = true;
		}

		_launchingFullScreen = true;

		// The model's playing flag and seek position are written with DispatchChange.NO before the
		// folio model is pointed at this overlay, so the activity can read the same playback
		// state. Passing _videoView is null when the model does not play in context.
		_mediaManager.setFocusContent(null);
		_videoViewModel.setPlaying(playing, _videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

		Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an existing FullscreenVideoActivity forward instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(intent);

		_launchingFullScreen = false;
	}

	private void playVideo()
	{
		_videoContainer.setVisibility(View.VISIBLE);

		// The start is only tracked here when the player is already prepared; otherwise onReady
		// tracks it once the video reports READY while playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());

		_videoView.play();
	}

	private void pause()
	{
		if (_videoViewModel.model.playInContext)
			_videoView.pause();

		// The source is _videoView, so this view's own isPlaying handler ignores the dispatch,
		// while other views on the same model pause too.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	private void release()
	{
		if (_videoViewModel.model.playInContext)
		{
			// No stop is recorded for a player that never prepared, or while the video is being
			// handed over to fullscreen.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen)
				_tracker.trackVideoStop(_videoView.getProgress());

			_videoView.unprepare();
		}
	}

	private void reset()
	{
		// Both action delegates are cancelled, not completed, because a reset abandons any start
		// action in progress.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		if (_pendingExecutionDelegate != null)
		{
			_pendingExecutionDelegate.cancel();
			_pendingExecutionDelegate = null;
		}

		_hasPlayedSinceLastReset = false;

		if (_videoViewModel.model.playInContext)
		{
			// In-context video is rewound to 0 without playing and hidden again, along with its
			// controls; the view model is reset in every case.
			_tracker.trackVideoStop(_videoView.getProgress());

			_videoView.pause();
			_videoView.seekTo(0, false);

			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}

		_videoViewModel.reset();
	}

	/**
	 * OnFinishedListener
	 */
	@Override
	public void onFinishedPlaying()
	{
		if (_videoViewModel.model.playInContext)
			_tracker.trackVideoStop(_videoView.getProgress());

		// The finished position is remembered so a later toggle to play from that exact position
		// restarts from 0, and a sync from another view at that position can reset instead of
		// seeking.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		// A pending start action completes only when playback finishes, not when it begins; it is
		// completed before the reset below, which would cancel it.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}

		// With hideWhenFinishedPlaying the overlay resets and hides; otherwise it stays paused on
		// the last frame.
		if (_videoViewModel.model.hideWhenFinishedPlaying)
		{
			_playDelegate.reset();
		}
		else
		{
			_playDelegate.pause();
		}
	}

	/**
	 * OnReadyListener
	 */
	@Override
	public void onReady()
	{
		if (_videoViewModel.model.playInContext)
			if (_videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());

		// Until the user has played since the last reset, a newly ready player jumps to the
		// model's stored position. For example, with a stored seek time of 5000 and progress 0, it
		// seeks to 5000 and passes true.
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress())
		{
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	/**
	 * IOverlayActionTarget
	 */

	@Override
	public void executeAction(
			OverlayAction action,
			IOverlayActionTarget.ExecutionDelegate dlg,
			OnEventOverlayBinding.Type type)
	{
		// Only start, pause and stop actions are handled; any other action is ignored and its
		// delegate is never completed.
		if (action instanceof StartOverlayAction)
		{
			// A start action on a video already playing in context is reported done at once.
			if (!((VideoOverlay) _videoViewModel.model).playInContext || !_videoView.isPlaying())
			{
				// A new start supersedes both slots: the running action and any start still
				// waiting for its play are cancelled, and this delegate becomes the pending one
				// until play() runs.
				if (_currentExecutionDelegate != null)
				{
					_currentExecutionDelegate.cancel();
				}

				_currentExecutionDelegate = null;
				if (_pendingExecutionDelegate != null)
				{
					_pendingExecutionDelegate.cancel();
				}

				_pendingExecutionDelegate = dlg;
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_playDelegate.play();
					}
				});
			}
			else
			{
				dlg.done();
			}
		}
		else if (action instanceof PauseOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.pause();
				}
			});

			// Pause and stop report done at once, before the posted delegate call has actually
			// run.
			dlg.done();
		}
		else if (action instanceof StopOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.reset();
				}
			});

			dlg.done();
		}
	}

	/**
	 * Signal Handlers / OnGestureListeners
	 */
	private final Signal.Handler<IPlayable.PlayState>
			_togglePlayClickedHandler =
			new Signal.Handler<IPlayable.PlayState>()
			{
				@Override
				public void onDispatch(IPlayable.PlayState playState)
				{
					if (playState == IPlayable.PlayState.PLAYING)
					{
						// Pressing play at the recorded finished position rewinds to 0 first, so a
						// finished video restarts instead of ending at once.
						if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
							_videoView.seekTo(0, true);

						_playDelegate.play();
					}
					else if (playState == IPlayable.PlayState.PAUSED)
					{
						_playDelegate.pause();
					}
					else
					{
						// The controls are expected to dispatch only PLAYING or PAUSED; any other
						// state is rejected with an exception.
						throw new IllegalArgumentException("Unexpected play state: " + playState);
					}
				}
			};

	private final Signal.Handler<Void>
			_fullScreenClickedHandler =
			new Signal.Handler<Void>()
			{
				@Override
				public void onDispatch(Void nothing)
				{
					launchFullScreenActivity();
				}
			};

	private final Signal.Handler<CustomVideoView>
			_creatingMediaPlayerHandler =
			new Signal.Handler<CustomVideoView>()
			{
				@Override
				public void onDispatch(CustomVideoView videoView)
				{
					// Each time the video view creates a media player, this overlay becomes the
					// media manager's focus content.
					_mediaManager.setFocusContent(VideoOverlayView.this);
				}
			};

	private final Signal.Handler<CustomVideoView>
			_seekChangedHandler =
			new Signal.Handler<CustomVideoView>()
			{
				@Override
				public void onDispatch(CustomVideoView videoView)
				{
					// Only seek changes made by another view are applied. If the shared seek time
					// equals the finished position and the overlay hides when finished, it resets;
					// otherwise the video view and seek bar jump to that time.
					if (videoView != _videoView)
					{
						if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
								&& _videoViewModel.model.hideWhenFinishedPlaying)
						{
							_playDelegate.reset();
						}
						else
						{
							int seekTime = _videoViewModel.getSeekTime();
							_videoView.seekTo(seekTime, true);
							_videoControls.setSeekBarProgress(seekTime);
						}
					}
				}
			};

	private final Signal.Handler<Object>
			_isPlayingChangedHandler =
			new Signal.Handler<Object>()
			{
				@Override
				public void onDispatch(Object videoView)
				{
					if (videoView != _videoView)
					{
						// Mirrors another view's playing flag through the play delegate; a model
						// that does not play in context is always paused here.
						if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext)
							_playDelegate.play();
						else
							_playDelegate.pause();
					}
				}
			};

	private final OnGestureListener.SimpleOnGestureListener
			_gestureListener =
			new OnGestureListener.SimpleOnGestureListener()
			{
				@Override
				public boolean onDown(MotionEvent event)
				{
					// The controls' auto-hide timer is held off while a finger is down on visible
					// controls and is restarted on lift.
					if (_videoControls.getVisibility() == View.VISIBLE)
						_videoControls.setHideTimerEnabled(false);

					return true;
				}

				@Override
				public boolean onUp(MotionEvent e)
				{
					if (_videoControls.getVisibility() == View.VISIBLE)
						_videoControls.setHideTimerEnabled(true);

					return false;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent event)
				{
					// Tap outcome: if the overlay is not in context or has not played since reset,
					// it plays. Otherwise, with showControlsByDefault set, the tap shows or hides
					// the controls, starting the hide timer when shown; without it, the tap
					// toggles play and pause from the video view's state.
					boolean handled = false;

					if (!((VideoOverlay) _videoViewModel.model).allowPause)
					{
						// Taps are ignored for auto-started in-context videos that may not be paused
						if (((VideoOverlay) _videoViewModel.model).playInContext && ((VideoOverlay) _videoViewModel.model).autoStart)
							return handled;

						DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
					}

					if (((VideoOverlay) _videoViewModel.model).playInContext && _hasPlayedSinceLastReset)
					{
						if (!((VideoOverlay) _videoViewModel.model).allowPause)
						{
							if (((VideoOverlay) _videoViewModel.model).playInContext && ((VideoOverlay) _videoViewModel.model).autoStart)
								return handled;

							DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
						}

						if (((VideoOverlay) _videoViewModel.model).showControlsByDefault)
						{
							_tracker.trackStart(false);

							int visibility = _videoControls.getVisibility() == View.VISIBLE
									? View.INVISIBLE
									: View.VISIBLE;

							_videoControls.setVisibility(visibility);

							if (_videoControls.getVisibility() == View.VISIBLE)
								_videoControls.setHideTimerEnabled(true);

							handled = true;
						}
						else
						{
							if (_videoView.getState() == CustomVideoView.State.PLAYING)
								_playDelegate.pause();
							else
								_playDelegate.play();

							handled = true;
						}
					}
					else
					{
						_playDelegate.play();
						handled = true;
					}

					return handled;
				}
			};

	@Override
	public OnGestureListener getOnGestureListener()
	{
		// One listener object serves both the gesture and the double-tap interfaces.
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	/**
	 * ITrackableOverlay
	 */
	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}
	
	@Override
	public Article getArticle()
	{
		return _article;
	}

	/**
	 * IPlayableContent
	 */
	@Override
	public VideoOverlay getData()
	{
		// Hands out the view model's overlay model, cast to VideoOverlay through the return type.
		return _videoViewModel.model;
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}

	/**
	 * OnErrorListener
	 */
	@Override
	public void onError(MediaPlayer mp, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO,
				"An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
				what, extra, ((VideoOverlay) _videoViewModel.model).id);

		// On a player error the running start action is cancelled. If the play delegate accepts
		// the pause, the video view is closed, its view-model handlers are dropped, and it is
		// rewound to 0.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		if (_playDelegate.pause())
		{
			unload();

			_videoView.seekTo(0, false);
		}
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
	{
		// Play state changes that start in the video view itself, such as from its own controls,
		// are fed back through the play delegate so its state matches, and are tracked with the
		// current progress.
		if (_videoViewModel.model.playInContext)
		{
			if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO)
			{
				_playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
			}
			else
			{
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility)
	{
		if (Build.VERSION.SDK_INT == 16)
		{ // on API 16, invalidate a playing video after the system UI goes fullscreen to prevent freezing
			if (_videoView != null && _videoView.isPlaying() && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
			{
				// The invalidate is delayed by 400 ms after the visibility change and only
				// scheduled while the video is playing fullscreen.
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
						_videoView.invalidate();
					}
				}, 400);
			}
		}
	}
}
