/*
 * Shows an image-sequence overlay as a plain View whose frames are decoded off the UI thread. The
 * lifecycle delegate drives memory use: near or in view calls load(), and far, outside or exit
 * calls unload(), which frees the bitmaps. Swipes, the playback runnable and overlay actions all
 * set _frameIndex and call requestDecode. requestDecode runs at most one decode at a time on the
 * executor. The result waits in _nextOptions until onDraw swaps it in, and onDraw asks for another
 * decode if the wanted frame has moved meanwhile. The buffer and index fields are shared between
 * the UI thread and the executor under _swapLock.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.binding.IOverlayActionTarget;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.ImageSequenceOverlay;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PauseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StartOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StopOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Shows one frame of an image sequence. Horizontal swipes step through the frames, a tap plays
 * or stops the sequence, and it may start by itself. Frames are decoded one at a time on the
 * background executor while the page is near or in view, into two bitmaps that take turns.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, IOverlayActionTarget,
        HasOnGestureListener, HasOnDoubleTapListener {

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject pl.welnelix.gdynia.android.image.BitmapFactory _bitmapFactory;
    @Inject OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    /**
     * The assets for the current orientation, reversed if configured. If empty, showFrame and
     * requestDecode do nothing and playback never starts.
     */
    private final List<Asset> _frames;
    /**
     * Reported to the lifecycle by getMemoryEstimate, only for the states in which frames are
     * loaded.
     */
    private final int _memoryEstimate;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Bitmap hand-off: _currentOptions holds the frame on screen, _nextOptions a decoded frame
     * waiting for onDraw, _spareOptions the buffer the next decode may reuse.
     */
    private final Object _swapLock = new Object();
    private BitmapFactory.Options _currentOptions = null;
    private BitmapFactory.Options _nextOptions = null;
    private BitmapFactory.Options _spareOptions = null;
    /**
     * Index of the frame held in _nextOptions, or -1 when none is waiting.
     */
    private int _nextFrame = -1;
    /**
     * True from requestDecode until the decode finishes under the lock; this keeps decodes one at
     * a time.
     */
    private boolean _decoding = false;
    /**
     * Decodes start, and their results are kept, only while this is true.
     */
    private boolean _loaded = false;

    /** The frame to show; the decoder catches up with it. */
    private int _frameIndex = 0;
    /**
     * Index of the frame in _currentOptions. It is set to -1 by unload, so the next load decodes
     * even the same frame.
     */
    private int _shownFrame = -1;

    private boolean _playing = false;
    /** Passes over the last frame still to play; -1 plays until stopped. */
    private int _loopsLeft = -1;
    /**
     * Scroll distance not yet turned into whole frames. It is reset on every down event.
     */
    private float _swipeDistance = 0;

    /**
     * Reused on every draw, so drawing allocates no Rect.
     */
    private final Rect _canvasRect = new Rect();

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);

        // The injected services are used below, so injection runs first.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _tracker = new OverlayTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // A null asset list is treated as empty. The copy leaves the overlay's own list untouched
        // when it is reversed.
        List<Asset> assets = orientation == Orientation.LANDSCAPE ? overlay.landscapeAssets : overlay.portraitAssets;
        _frames = assets == null ? new ArrayList<Asset>() : new ArrayList<>(assets);
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        // Two bitmaps at most, the one shown and the one being decoded, sized from the first frame.
        if (!_frames.isEmpty() && _frames.get(0).size != null) {
            Dimension size = _frames.get(0).size;
            // For example, with ten frames the estimate is twice the size of one bitmap of the
            // first frame's dimensions; with a single frame it is once that size.
            _memoryEstimate = Math.min(_frames.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);
        } else {
            _memoryEstimate = 0;
        }

        // Hooks the lifecycle states to loading, freeing, tracking and auto-start, around the base
        // delegate's own handling.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, overlay.autoStart, overlay.autoStartDelay, _executor,
                activityLifecycleService, _signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                load();
                _tracker.trackView();
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                load();
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                // Bitmaps are freed before the base handling runs; the same order applies in
                // onOutside and onExitFar.
                unload();
                super.onFar(distance, location);
            }

            @Override
            public void onOutside() {
                unload();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unload();
                super.onExitFar();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Leaving the article brings the sequence back to its first frame.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback();
                        showFrame(0);
                    }
                });
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // The starter may run on the executor; playback runs on the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An auto-start may stop on the last frame after one pass, as the
                        // overlay's flag decides.
                        startPlayback(_overlay.autoPlayStopAtLast, true);
                    }
                });
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                _swipeDistance = 0;
                // The gesture is claimed only when the overlay is fully in view and swipe or tap
                // is enabled. Otherwise the touch goes to whatever lies beneath.
                return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                        && (_overlay.swipeEnabled || _overlay.tapEnabled);
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                // With swipe off or fewer than two frames, the page keeps the scroll.
                if (!_overlay.swipeEnabled || _frames.size() < 2) {
                    return null;
                }
                // Horizontal movement turns the frames, so it does not move the page.
                OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.consumed = new OnGestureListener.Vector2D(delta.x, 0);
                descriptor.delta = new OnGestureListener.Vector2D(delta.x, 0);
                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D children,
                                                       OnGestureListener.ScrollDescriptor descriptor) {
                // A null descriptor means canScroll declined the gesture.
                if (descriptor == null) {
                    return null;
                }
                // A swipe takes over from running playback.
                stopPlayback();
                // A swipe across the whole overlay passes every frame once. Deltas are scroll
                // distances: positive when the finger moves left.
                float pixelsPerFrame = Math.max(1f, (float) getWidth() / _frames.size());
                _swipeDistance += descriptor.consumed.x;
                // Casting to int truncates toward zero. With a width of 600 and 10 frames, a frame
                // is 60 px; scrolls of 25, 25 and 25 add up to 75, which gives 1 step with 15 left
                // over. An accumulated -130 gives -2 steps with -10 left over.
                int steps = (int) (_swipeDistance / pixelsPerFrame);
                if (steps != 0) {
                    _swipeDistance -= steps * pixelsPerFrame;
                    stepFrames(steps);
                }
                // The whole horizontal movement is reported as used up.
                return new OnGestureListener.Vector2D(descriptor.consumed);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A horizontal fling is the swipe's too, so it does not turn the page.
                return _overlay.swipeEnabled && _frames.size() >= 2 && Math.abs(velocityX) > Math.abs(velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Returning false leaves the tap for other handlers.
                if (!_overlay.tapEnabled
                        || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }
                _lifecycleDelegate.manuallyStart();
                // A tap toggles playback. A tap-started run does not stop at the last frame; its
                // loop count comes from the overlay.
                if (_playing) {
                    stopPlayback();
                } else {
                    startPlayback(false, false);
                }
                return true;
            }
        };
    }

    /**
     * Moves by the given number of frames, going round when the sequence is circular.
     */
    private void stepFrames(int steps) {
        int count = _frames.size();
        int index = _frameIndex + steps;
        if (_overlay.circularViewEnabled) {
            // Wraps in both directions, since Java's % keeps the sign of the dividend. With 10
            // frames, -3 gives ((-3) + 10) % 10 = 7, and 12 gives 2.
            index = ((index % count) + count) % count;
        } else {
            // Clamps instead: with 10 frames, -3 becomes 0 and 12 becomes 9.
            index = Math.max(0, Math.min(count - 1, index));
        }
        showFrame(index);
    }

    private void showFrame(int index) {
        if (_frames.isEmpty()) {
            return;
        }
        // Guarded because the decode thread reads _frameIndex.
        synchronized (_swapLock) {
            _frameIndex = index;
        }
        // If a decode is already running, this request is dropped; onDraw asks again after it
        // swaps in the result.
        requestDecode();
    }

    /**
     * @param stopAtLast whether playback ends on the last frame after one pass
     * @param isAutoStart whether the overlay started by itself
     */
    private void startPlayback(boolean stopAtLast, boolean isAutoStart) {
        // Running twice would post the playback runnable twice.
        if (_playing || _frames.size() < 2) {
            return;
        }
        // stopAtLast stops the first time the last frame is reached. A loop count of 3 stops on
        // the third arrival at the last frame. A count of 0 or less becomes -1, which plays until
        // stopped.
        _loopsLeft = stopAtLast ? 1 : (_overlay.loopCount > 0 ? _overlay.loopCount : -1);
        _playing = true;
        _tracker.trackStart(isAutoStart);
        // The first step comes one frame duration after the start.
        _threadUtils.postOnUiThread(_playbackRunnable, frameDuration(), true);
    }

    private void stopPlayback() {
        // Guarded so that trackStop is recorded once per start.
        if (_playing) {
            _playing = false;
            _threadUtils.removeUiThreadRunnable(_playbackRunnable);
            _tracker.trackStop();
        }
    }

    private long frameDuration() {
        float fps = _overlay.framesPerSecond > 0 ? _overlay.framesPerSecond : 16;
        // The division is done in float. At 16 fps, 1000 / 16 = 62.5 rounds to 63 ms; at 24 fps it
        // is 42 ms. The floor of 1 keeps very high rates from giving a zero delay.
        return Math.max(1, Math.round(1000 / fps));
    }

    private final Runnable _playbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_playing) {
                return;
            }
            int last = _frames.size() - 1;
            // After the last frame playback wraps to frame 0. A run started on the last frame
            // therefore begins from the start.
            int next = _frameIndex >= last ? 0 : _frameIndex + 1;
            showFrame(next);
            // A pass is counted each time the last frame is shown. With 5 frames and one loop
            // left, starting at frame 0 shows frames 1 to 4 and then stops on frame 4.
            if (next == last && _loopsLeft > 0) {
                _loopsLeft--;
                if (_loopsLeft == 0) {
                    stopPlayback();
                    return;
                }
            }
            // Reposted only while playing, so stopPlayback's removal ends the chain.
            _threadUtils.postOnUiThread(_playbackRunnable, frameDuration(), true);
        }
    };

    private void load() {
        synchronized (_swapLock) {
            // Guarded because the decode thread reads the flag.
            _loaded = true;
        }
        // Starts decoding the wanted frame if it is not on screen already.
        requestDecode();
    }

    /**
     * Stops playback and frees every decoded bitmap. A decode still running frees its own.
     */
    private void unload() {
        // Stopping is posted to the UI thread, while the bitmaps below are freed right away under
        // the lock.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopPlayback();
            }
        });
        synchronized (_swapLock) {
            _loaded = false;
            _currentOptions = recycle(_currentOptions);
            _nextOptions = recycle(_nextOptions);
            _spareOptions = recycle(_spareOptions);
            _shownFrame = -1;
            _nextFrame = -1;
        }
        // The overlay reports NONE until the first decode after the next load sets FULL.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    private static BitmapFactory.Options recycle(BitmapFactory.Options options) {
        // Always returns null, so a caller clears its field in the same statement.
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
        }
        return null;
    }

    /**
     * Starts a decode of the wanted frame unless one is running or waiting to be drawn; onDraw
     * asks again once it has taken the waiting frame.
     */
    private void requestDecode() {
        synchronized (_swapLock) {
            // Refused while unloaded, while a decode runs, or while a result still waits for
            // onDraw; the last case keeps a decoded frame from being overwritten before it is
            // drawn.
            if (!_loaded || _decoding || _nextOptions != null || _frames.isEmpty()) {
                return;
            }
            // The wanted frame is already on screen.
            if (_frameIndex == _shownFrame && _currentOptions != null) {
                return;
            }
            _decoding = true;
        }
        // Submitted outside the lock, so the executor never waits on a lock held here.
        _executor.execute(_decodeRunnable);
    }

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            final int frame;
            final BitmapFactory.Options options;
            synchronized (_swapLock) {
                // The index is taken once at the start. If it changes during the decode, onDraw
                // notices after the swap.
                frame = _frameIndex;
                // Reuses the spare bitmap; the decoder recycles it if it does not fit.
                options = _spareOptions;
                _spareOptions = null;
            }

            BitmapFactory.Options decoded = null;
            try {
                // The decoded bitmap comes back in the result's inBitmap, which is where the code
                // below reads it.
                decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                        _lifecycleDelegate.getLifecycleState(), _frames.get(frame), options);
            } catch (RuntimeException e) {
                // A failure leaves decoded null. _decoding is cleared below, so a later frame
                // change can try again.
                DpsLog.e(DpsLogCategory.OVERLAYS, e, "Cannot decode frame %d of overlay %s", frame, _overlay.id);
            }

            boolean firstFrame = false;
            synchronized (_swapLock) {
                _decoding = false;
                if (decoded == null || decoded.inBitmap == null) {
                    return;
                }
                if (!_loaded) {
                    // Unloaded meanwhile: nothing would draw or free this bitmap.
                    decoded.inBitmap.recycle();
                    return;
                }
                // The first frame after a load changes the ready state. That change is made
                // outside the lock.
                firstFrame = _currentOptions == null;
                _nextOptions = decoded;
                _nextFrame = frame;
            }
            if (firstFrame) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            // Called from the executor thread, so postInvalidate is used instead of invalidate.
            postInvalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = null;
        boolean decodeAgain = false;
        synchronized (_swapLock) {
            if (_nextOptions != null) {
                // The frame shown so far becomes the spare buffer for the next decode.
                _spareOptions = recycle(_spareOptions);
                _spareOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _shownFrame = _nextFrame;
                _nextOptions = null;
                // Another decode is needed if the wanted frame moved while this one was decoding.
                decodeAgain = _shownFrame != _frameIndex;
            }
            // After unload, nothing is drawn even if a reference lingers.
            if (_currentOptions != null && _loaded) {
                bitmap = _currentOptions.inBitmap;
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                // Fits the frame into the view with its aspect ratio kept, centred.
                float scale = Math.min(((float) getWidth()) / bitmap.getWidth(), ((float) getHeight()) / bitmap.getHeight());
                int width = Math.round(bitmap.getWidth() * scale);
                int height = Math.round(bitmap.getHeight() * scale);
                int x = (getWidth() - width) / 2;
                int y = (getHeight() - height) / 2;
                _canvasRect.set(x, y, x + width, y + height);
                // Drawing happens inside the lock, so unload cannot recycle the bitmap mid-draw.
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
        // Requested outside the lock, since requestDecode takes the lock itself.
        if (decodeAgain) {
            requestDecode();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach this overlay through the central gesture listener.
        return false;
    }

    ///
    /// IOverlayActionTarget
    ///

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type trigger) {
        // Actions run on the UI thread, where playback is started and stopped.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    // A start action's stopAtEnd decides whether playback stops on the last frame.
                    startPlayback(((StartOverlayAction) action).stopAtEnd, false);
                } else if (action instanceof PauseOverlayAction) {
                    stopPlayback();
                } else if (action instanceof StopOverlayAction) {
                    stopPlayback();
                    // Unlike Pause, Stop also returns to the first frame.
                    showFrame(0);
                }
                // done() is called for every action, including types not handled above.
                delegate.done();
            }
        });
    }

    ///
    /// IOverlayView / IContent
    ///

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Leaves the layer type unchanged and reports false.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Memory is counted only for NEAR and IN_VIEW, the states whose callbacks call load().
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ImageSequenceOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener object answers both gesture and double-tap queries.
        return _gestureListener;
    }
}
