/*
 * Draws an audio overlay as a button whose frame image follows playback progress, and toggles play
 * or pause on a single tap while in view. The playable's progress callback picks a frame from the
 * play or pause list and queues a background decode, which stores the result as the next frame and
 * requests a redraw. onDraw then promotes that frame to current and hands the old current back as
 * reusable swap options. One lock guards all frame slots, the pending update and the enable flag.
 * Lifecycle callbacks enable progress updates in view or near and disable them further away,
 * recycling held bitmaps.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.IPlayableContent;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.content.overlays.binding.IOverlayActionTarget;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.MediaUtils;
import pl.welnelix.gdynia.android.utils.UiUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Frames are decoded and drawn only while progress updates are enabled; while they are disabled
 * the view adds itself as a visibility blocker on its lifecycle delegate.
 */
public class AudioOverlayView extends View
        implements ITrackableOverlay, IOverlayView, IOverlayActionTarget,
        HasOnDoubleTapListener, HasOnGestureListener {

    private final ThreadUtils _threadUtils;
    private final pl.welnelix.gdynia.android.image.BitmapFactory _bitmapFactory;

    private final BackgroundExecutor _executor;

    private final Article _article;
    private final AudioOverlay _overlay;

    /**
     * Frames shown while not playing or at progress zero; chosen by orientation in the constructor
     * and may be null or empty.
     */
    private final List<Asset> _playAssets;
    /**
     * Frames shown while playing with nonzero progress; their count is also passed to a newly
     * created AudioPlayable.
     */
    private final List<Asset> _pauseAssets;

    /**
     * Bytes estimated for at most two decoded frames sized like the first pause asset, reported
     * only for the IN_VIEW and NEAR states.
     */
    private final int _memoryEstimate;

    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Frame being displayed, with its decoded bitmap held in inBitmap.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;

    /**
     * Decoded frame waiting for the next onDraw to become current; while it or _nextAsset is set,
     * progress callbacks are deferred.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;

    /**
     * Previous current frame handed back by onDraw so the next decode can reuse it; the decode
     * runnable takes it and clears the slot.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards every frame slot, the pending update and the enable flag checked by the decoder,
     * across the UI and executor threads.
     */
    private final Object _swapLock = new Object();

    private final Rect _canvasRect = new Rect();

    /**
     * Latest progress received while a frame was in flight; only the newest values are kept, and
     * onDraw replays them after swapping.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;

    /**
     * Changed only from lifecycle callbacks; the decode runnable reads it under _swapLock to
     * decide whether to keep or recycle its result.
     */
    private boolean _progressUpdatesEnabled = false;
    private final AudioPlayable.ProgressListener _progressListener =
            new AudioPlayable.ProgressListener() {
                @Override
                public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
                    synchronized (_swapLock) {
                        // A frame is already queued or decoded but not yet drawn, so this update
                        // is remembered instead of starting another decode.
                        if (_nextAsset != null || _nextOptions != null) {
                            if (_pendingProgressUpdate == null) {
                                _pendingProgressUpdate = new PendingProgressUpdate();
                            }

                            _pendingProgressUpdate.isPlaying = isPlaying;
                            _pendingProgressUpdate.currentProgress = currentProgress;
                            _pendingProgressUpdate.maxProgress = maxProgress;
                            return;
                        } else {
                            _pendingProgressUpdate = null;
                        }

                        final List<Asset> assets;

                        // Pause-button frames are used only once playback has actually advanced;
                        // progress 0 while playing still shows the play frames.
                        if (isPlaying && currentProgress != 0) {
                            assets = _pauseAssets;
                        } else {
                            assets = _playAssets;
                        }

                        if (assets == null || assets.isEmpty()) {
                            return;
                        }

                        // Maps the progress fraction onto the list, e.g. progress 30 of 100 with 8
                        // assets gives (int)(0.3 * 8) = 2; a maxProgress of zero or less falls
                        // back to index 0.
                        int index = (int) (
                                (maxProgress <= 0 ? 0f : ((float) currentProgress) / maxProgress)
                                        * assets.size());

                        // Clamps the index, so progress equal to maxProgress selects the last
                        // asset rather than one past the end.
                        index = Math.max(0, Math.min(index, assets.size() - 1));

                        final Asset asset = assets.get(index);

                        // Don't post the same asset twice
                        if (asset == null || asset == _nextAsset || asset == _currentAsset) {
                            return;
                        }

                        // Update next animation frame
                        _nextAsset = asset;
                        // Decoding happens on the background executor; the result reaches the
                        // screen through _nextOptions and an invalidate.
                        _executor.execute(_decodeRunnable);

                        DpsLog.v(DpsLogCategory.AUDIO,
                                "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                                isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                    }
                }
            };

    /**
     * Decodes _nextAsset off the UI thread, reusing the swap options when present, and publishes
     * the result for onDraw.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            final Asset asset;
            final BitmapFactory.Options options;
            // Asset and reusable options are read under the lock, but the decode runs outside it
            // so progress callbacks and onDraw are not blocked meanwhile.
            synchronized (_swapLock) {
                asset = _nextAsset;
                if (asset == null) {
                    return;
                }

                options = _swapOptions;
                // Clearing the slot keeps a later decode from reusing the same options.
                _swapOptions = null;
            }

            final BitmapFactory.Options decodedOptions =
                    _bitmapFactory.decodeAssetWithoutBitmapPool(
                            _article, _overlay, _lifecycle.getLifecycleState(), asset, options);

            synchronized (_swapLock) {
                // If updates were switched off during decoding, the fresh bitmap is recycled
                // instead of stored, since disabling has already emptied the slots.
                if (_progressUpdatesEnabled) {
                    _nextOptions = decodedOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);

                } else if (decodedOptions.inBitmap != null) {
                    decodedOptions.inBitmap.recycle();
                }
            }
        }
    };

    public AudioOverlayView(
            Context context,
            Article article,
            AudioOverlay overlay,
            Orientation orientation,
            OverlayBindingActionService bindingActionService,
            BackgroundExecutor executor,
            ActivityLifecycleService lifecycleService,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager,
            InstantViewingUtils instantViewingUtils,
            pl.welnelix.gdynia.android.image.BitmapFactory bitmapFactory,
            BitmapUtils bitmapUtils,
            SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;

        _threadUtils = threadUtils;

        _bitmapFactory = bitmapFactory;

        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape have asset lists; any other orientation fails construction.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        if (_pauseAssets != null && !_pauseAssets.isEmpty()) {
            final Dimension firstAssetSize = _pauseAssets.get(0).size;
            // Uses the first pause asset's size for up to two bitmaps, e.g. 5 pause assets of
            // 200x100 count as 2 times the estimated size of one 200x100 bitmap; a missing size
            // gives 0.
            _memoryEstimate = firstAssetSize == null
                    ? 0
                    : Math.min(_pauseAssets.size(), 2) *
                    bitmapUtils.getEstimatedBitmapSizeInBytes(firstAssetSize.width,
                            firstAssetSize.height);
        } else {
            _memoryEstimate = 0;
        }

        // Reuses an existing playable for the same article and overlay id so a recreated view
        // attaches to running audio: the background playable when playback continues in
        // background, otherwise the current focus content.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            if (backgroundAudioPlayable != null &&
                    backgroundAudioPlayable.getArticle().getId().equals(_article.getId()) &&
                    backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = backgroundAudioPlayable;
            }

        } else {
            IPlayableContent playableSource = mediaPlaybackManager.getFocusContent();
            if (playableSource instanceof AudioPlayable &&
                    ((AudioPlayable) playableSource).getArticle().getId().equals(_article.getId()) &&
                    ((AudioPlayable) playableSource).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable) playableSource;
            }
        }

        // No matching playable exists, so a new one is created with its own tracker.
        if (_audioPlayable == null) {
            OverlayTracker overlayTracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);

            _audioPlayable = new AudioPlayable(
                    _article,
                    _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(),
                    overlayTracker,
                    threadUtils,
                    mediaUtils,
                    mediaPlaybackManager,
                    instantViewingUtils);
        }

        // Lifecycle transitions drive progress updates: IN_VIEW and NEAR enable them, while FAR,
        // OUTSIDE and exiting far disable them.
        _lifecycle = new OverlayLifecycleDelegate(
                this, bindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor,
                lifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int limitIndex, WindowLocation location) {
                super.onNear(limitIndex, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int limitIndex, WindowLocation location) {
                super.onFar(limitIndex, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Audio that continues in background keeps playing after unfocus; otherwise the
                // player is reset and released.
                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // Auto start plays only when no progress has been made, so resumed or already
                // playing audio is left alone.
                if (_audioPlayable.getProgress() <= 0) {
                    // Tracking and play run on the UI thread, posted there when this callback
                    // arrives on another thread.
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);

                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object tag) {
                boolean blockerAdded = false;

                // While audio is playing the overlay refuses a visibility blocker and returns
                // false.
                if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
                    blockerAdded = super.addVisibilityBlocker(tag);
                }

                return blockerAdded;
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the touch stream only while in view, so taps in any other lifecycle state
                // pass through.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean consumed = false;
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();

                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();

                    // A tap toggles playback: paused or reset starts playing, playing pauses, and
                    // any other state throws.
                    switch (playDelegate.getPlayState()) {
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;

                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;

                        default:
                            throw new IllegalStateException(
                                    "Unhandled play state: " + playDelegate.getPlayState()
                            );
                    }

                    consumed = true;
                }

                return consumed;
            }
        };
    }

    /**
     * Repeated calls with the same value do nothing after the first, because each branch checks
     * the current flag.
     */
    private void enableProgressUpdates(boolean progressUpdatesEnabled) {
        if (progressUpdatesEnabled) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                // Removing the blocker lets the lifecycle delegate treat the view as visible while
                // frames are drawn.
                _lifecycle.removeVisibilityBlocker(this);

                // The progress listener is attached only when at least one frame exists to show.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                        (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }

        } else if (_progressUpdatesEnabled) {
            _progressUpdatesEnabled = false;
            _lifecycle.addVisibilityBlocker(this);

            // Detaching the listener first stops new decodes from being queued before the frame
            // slots are emptied.
            _audioPlayable.setProgressListener(null);

            // Recycles every held bitmap and clears the slots, so onDraw draws nothing and the
            // next enable starts from fresh decodes.
            synchronized (_swapLock) {
                _nextAsset = null;
                if (_nextOptions != null && _nextOptions.inBitmap != null) {
                    _nextOptions.inBitmap.recycle();
                    _nextOptions = null;
                }

                _nextOptions = null;

                _currentAsset = null;
                if (_currentOptions != null && _currentOptions.inBitmap != null) {
                    _currentOptions.inBitmap.recycle();
                    _currentOptions = null;
                }

                _currentOptions = null;

                if (_swapOptions != null && _swapOptions.inBitmap != null) {
                    _swapOptions.inBitmap.recycle();
                    _swapOptions = null;
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returns false without calling the View implementation, so the layer type is left unchanged.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The frame estimate counts only in IN_VIEW and NEAR, the states where progress updates
        // are enabled; every other state reports 0.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
        }

        return 0;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(
            final OverlayAction action,
            final IOverlayActionTarget.ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type triggeringEvent) {
        // The action runs on the UI thread, and the delegate is told it is done right after the
        // playable handles it.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;

        synchronized (_swapLock) {

            // A newly decoded frame is promoted to current, and the old current becomes the swap
            // options for the next decode to reuse.
            if (_nextOptions != null) {
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;

                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                _nextOptions = null;
                _nextAsset = null;

                // Replays the deferred progress now that the next slot is empty, which may queue
                // the decode of the following frame; the lock is reentrant, so calling in from
                // inside it is allowed.
                if (_pendingProgressUpdate != null) {
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }

            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Fits the bitmap inside the view keeping its aspect ratio and centres it, e.g. a
            // 100x50 bitmap in a 300x300 view scales by 3 to 300x150 at x 0, y 75.
            if (bitmap != null && _progressUpdatesEnabled) {
                final float scale =
                        Math.min(
                                ((float) getMeasuredWidth()) / bitmap.getWidth(),
                                ((float) getMeasuredHeight()) / bitmap.getHeight());

                final int width = Math.round(bitmap.getWidth() * scale);
                final int height = Math.round(bitmap.getHeight() * scale);

                final int x = Math.round((getMeasuredWidth() - width) / 2);
                final int y = Math.round((getMeasuredHeight() - height) / 2);

                _canvasRect.set(x, y, width + x, height + y);

                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    /**
     * Holds the arguments of the latest deferred onProgress call.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
