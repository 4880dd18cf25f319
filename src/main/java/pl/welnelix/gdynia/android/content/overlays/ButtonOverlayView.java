/*
 * Shows a button overlay as an image button. Its normal and pressed images are rendered in the
 * background from the assets picked for the starting orientation, then combined into a state list
 * drawable so the pressed state selects the image. An anonymous lifecycle delegate drives loading:
 * near and in-view transitions start rendering, while far, outside and exit-far transitions cancel
 * work and release the bitmaps. Exit-far also saves the pressed state into the data store, and the
 * constructor reads it back. Touches reach the button through a gesture listener handed to the
 * hosting gesture code, not through onTouchEvent. A plain press and release dispatches a click on
 * the event signal, and match bindings on the selected attribute set the pressed state.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayStartTracker;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.AbstractRenderer;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.RendererFactory;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.binding.IBindableOverlayView;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.ButtonOverlay;
import pl.welnelix.gdynia.android.foliomodel.IOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class ButtonOverlayView extends ImageButton
        implements ScaleGestureDetector.OnScaleGestureListener,
        ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a match binding; in that case lifting the finger does not clear the
     * press set by onDown, and the bindings decide when it changes.
     */
    private final boolean _hasMatchBinding;
    /**
     * The assets for the orientation given at construction. Either may be null, and then that
     * state has no renderer and counts as loaded.
     */
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Estimated bytes for both state bitmaps, reported only while in view.
     */
    private final int _memoryEstimate;

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;

    /**
     * Pressed state at the start of the current gesture, such as one set by a match binding or
     * restored from the data store. Scroll, scale and double tap revert to it, and it stops
     * start/stop tracking when the button was already pressed.
     */
    private boolean _isPressedBeforeOnDown = false;
    /**
     * Set once the gesture is taken by a long press, scroll, scale or double tap, or once the
     * click is sent, so each gesture dispatches at most one click.
     */
    private boolean _gestureHandled;
    private AbstractRenderer _upStateRenderer = null;
    /**
     * A non-null future means a render is already running or finished, which stops loadAssets from
     * starting a second one.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set when both bitmaps arrive before the view has a handler; onAttachedToWindow then builds
     * the drawable once.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;

    ButtonOverlayView(final Article article, ButtonOverlay data, final IOverlayDataStore dataStore,
                      Context context, Orientation initialOrientation, OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils) {
        super(context);

        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(data, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = data;
        _orientation = initialOrientation;
        if (data.contentDescriptionForAutomation != null) {
            setContentDescription(data.contentDescriptionForAutomation);
        }
        // A null binding list counts as having no match binding.
        _hasMatchBinding = (_overlay.bindings != null && Iterables.any(_overlay.bindings,
                new Predicate<IOverlayBinding>() {
                    @Override
                    public boolean apply(IOverlayBinding input) {
                        return (input instanceof MatchOverlayBinding);
                    }
                }));

        // Transparent background, FIT_XY scaling and zero padding make each state image fill the
        // view's bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        // Creates the listener that getOnGestureListener and getOnDoubleTapListener return.
        initializeGestureDetector();

        // The assets are chosen once, and any orientation other than LANDSCAPE uses the portrait
        // pair.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = data.landscapeNormalAsset;
            _downStateAsset = data.landscapeDownAsset;
        } else {
            _upStateAsset = data.portraitNormalAsset;
            _downStateAsset = data.portraitDownAsset;
        }

        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // Restores the pressed state saved the last time this overlay left the far range, if any
        // was saved.
        restoreFromDataStore(dataStore);

        // On the way in (near, in view) the base handler runs first and then loading starts. On
        // the way out (far, outside, exit-far) unloading runs first and then the base handler.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int currentPage, WindowLocation windowLocation) {
                super.onNear(currentPage, windowLocation);
                ButtonOverlayView.this.loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                ButtonOverlayView.this.loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(int currentPage, WindowLocation windowLocation) {
                ButtonOverlayView.this.unloadAssets();
                super.onFar(currentPage, windowLocation);
            }

            @Override
            public void onOutside() {
                ButtonOverlayView.this.unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                ButtonOverlayView.this.unloadAssets();
                // Saved after unloading so the next view built on this data store can restore the
                // press.
                ButtonOverlayView.this.storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };

        restoreFromDataStore(dataStore);
        // Each missing asset adds zero. For example, with only a normal asset the estimate is just
        // that one bitmap's size.
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
                (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    /**
     * Builds the callbacks for press feedback and click dispatch. A normal tap runs onDown, which
     * shows the press and tracks a start, then onUp, which sends the click once and tracks a stop.
     * A scroll, scale or double tap restores the earlier press and marks the gesture handled so no
     * click follows. A long press blocks the click but leaves the press shown until the finger
     * lifts.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Saved so that gestures which abort the press can revert to it.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                // Start and stop are tracked in pairs under the same condition, so a press that
                // was already on records neither.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding the press stays shown after the finger lifts.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }

                //returning false since we don't intend to consume the event
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                // Reverting to the state from before onDown, rather than to false, keeps a press
                // held by a binding. The drag also cancels the pending click.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                //Scrolling over a button does not scroll the document
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap also ends the gesture without a click.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * One listener object serves both the gesture and the double-tap callbacks.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch that starts on the button cancels the pending click the same way a scroll does.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        //Scaling over a button does not change the document size
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        //Scaling over a button does not change the document's size
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Called on each near and in-view transition. If every needed bitmap is held it only reports
     * FULL. Otherwise it refreshes each renderer's priority from the current lifecycle priority
     * and starts a render only where none is pending, so repeated calls don't duplicate work.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * Starts a background render whose callback stores the bitmap in the slot of the matching
     * renderer, compared by identity. A bitmap that arrives while the lifecycle is below NEAR is
     * released at once instead of stored. When the last needed bitmap lands, the drawable is
     * rebuilt on the UI thread through post, or at attach if the view has no handler yet.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap bitmap) {
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    bitmap.release();
                    return;
                }
                if (renderer == _downStateRenderer) {
                    _downStateBitmap = bitmap;
                } else if (renderer == _upStateRenderer) {
                    _upStateBitmap = bitmap;
                }
                if (allBitmapsAreLoaded()) {
                    if (getHandler() != null) {
                        //update the drawable on the UI thread
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    } else {
                        //not attached yet, update once attached to the window
                        _updateDrawableOnAttach.set(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // unloadAssets cancels pending futures, so cancellations are expected and only
                // other failures are logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // compareAndSet reads and clears the flag in one step, so the deferred update runs only
        // once.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    private boolean allBitmapsAreLoaded() {
        // A state with no asset counts as loaded. For example, a button with only a normal asset
        // is complete once that bitmap is held.
        return (_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null);
    }

    /**
     * StateListDrawable uses the first entry that matches, so the pressed entry must come before
     * the empty state set, which matches every state. Reporting FULL here marks the content ready
     * once the images are in place.
     */
    private void updateDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            stateListDrawable.addState( //
                    new int[] {android.R.attr.state_pressed},
                    new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            stateListDrawable.addState( //
                    new int[] {},
                    new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(stateListDrawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Intentionally blank
        //Returning true would consume the touchEvent preventing upstream
        //gestureListeners to work as expected
        //Not overriding would keep the current behavior, consuming the event
        return false;
    }

    /**
     * Clears the drawable first so the view no longer shows the bitmaps. Then, for each state, it
     * cancels the future and the renderer and releases the bitmap, nulling the fields so the next
     * loadAssets starts fresh.
     */
    private void unloadAssets() {
        setImageDrawable(null);
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        //disabling layer type on this overlay
        return false;
    }

    /**
     * Only IN_VIEW is charged; every other state reports zero, NEAR included, even though onNear
     * has already loaded the bitmaps.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Saves the current pressed state as a Boolean under the overlay data.
     */
    private void storeIntoDataStore(IOverlayDataStore overlayDataStore) {
        overlayDataStore.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Anything other than a Boolean, including null when nothing was saved, leaves the pressed
     * state unchanged.
     */
    private void restoreFromDataStore(IOverlayDataStore overlayDataStore) {
        Object o = overlayDataStore.retrieveDataForOverlay(getData());
        if (o instanceof Boolean) {
            setPressed((boolean) o);
        }
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        //Intentionally blank
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        //Intentionally blank
    }

    /**
     * Only bindings on the selected attribute have an effect, and the match result becomes the
     * pressed state on the main thread.
     */
    @Override
    public void handleMatch(MatchOverlayBinding overlayBinding, final boolean matches) {
        if (overlayBinding.attributeToSet.equals("selected")) {
            postSetPressed(matches);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Builds a new event for each dispatch, carrying the type and this view as its source.
     */
    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Taken before the superclass call so the value survives whatever that call does to the
        // pressed state.
        boolean pressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        //Marking the view as pressed/not pressed clears the state when the window loses
        //its focus, so we have to restore it manually
        setPressed(pressed);
    }

    /**
     * Copy of the last value passed to setPressed, used to restore the press after a focus change.
     */
    private boolean _pressed;

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        _pressed = pressed;
    }

    /**
     * On the main thread the change applies at once; from any other thread it is posted to this
     * view's queue.
     */
    private void postSetPressed(final boolean pressed) {
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
