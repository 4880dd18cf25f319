/*
 * Shows one of several state views at a time and switches among them on overlay actions, on swipes
 * and on a self-rescheduling slideshow task. Each switch runs through showState, which holds
 * _stateLock. It either crossfades with a SlideshowAnimator or moves the visibility blockers
 * straight away. Afterwards it stores the state name in the data store, recomputes readiness and
 * publishes the "state" property. The lifecycle delegate passes each proximity and focus event on
 * to every state view. Unfocus resets the overlay to its default state, and exiting far stops the
 * slideshow and stores the state. The constructor builds the delegate before the first showState,
 * because showState reads it when it updates readiness.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.welnelix.gdynia.android.analytics.overlays.ITrackableOverlay;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.IScalableContent;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.binding.IBindableOverlayView;
import pl.welnelix.gdynia.android.content.overlays.binding.IOverlayActionTarget;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.ChangeStateOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.MultiStateOverlay;
import pl.welnelix.gdynia.android.foliomodel.NextStateOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PauseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PlaySlideshowOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.ResetOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StopOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Multi-state (slideshow) overlay: one StateView per state, of which only the current one is
 * shown. Actions change the state, step to the next one or play the states as a slideshow;
 * swipes step through them when the overlay allows it. The current state is kept in the data
 * store and published as the "state" property for match bindings.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget,
        ITrackableOverlay, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /** Name of the property that carries the current state id. */
    static final String STATE_PROPERTY = "state";

    /**
     * Creates the tasks that play slideshows; a test may hand in its own.
     */
    public static class PlaySlideshowTaskFactory {

        /**
         * Tests can override this one point to replace the task, since executeAction always gets
         * its task from the factory.
         */
        public PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action,
                                            IOverlayActionTarget.ExecutionDelegate delegate, ThreadUtils threadUtils) {
            return new PlaySlideshowTask(view, action, delegate, threadUtils);
        }
    }

    /**
     * Steps the overlay on the UI thread every delayInMs (plus the transition time) until it is
     * stopped, or until the last state is reached when the action says stopAtEnd.
     */
    public static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final IOverlayActionTarget.ExecutionDelegate _delegate;
        private final ThreadUtils _threadUtils;
        /**
         * This becomes true either through stop() or when run() reaches the end. After that, run()
         * returns at once and stop() does nothing, so the delegate gets exactly one of cancel() or
         * done().
         */
        private boolean _stopped = false;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action,
                          IOverlayActionTarget.ExecutionDelegate delegate, ThreadUtils threadUtils) {
            _view = view;
            _action = action;
            _delegate = delegate;
            _threadUtils = threadUtils;
        }

        /**
         * The first step waits only delayInMs. Later steps also wait for the transition, as run()
         * reschedules.
         */
        public void start() {
            _threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        /**
         * Stops the slideshow; its action counts as cancelled.
         */
        public void stop() {
            // This guard makes stop() idempotent, so a second stop, or a stop after the task has
            // finished on its own, never cancels the delegate.
            if (!_stopped) {
                _stopped = true;
                _threadUtils.removeUiThreadRunnable(this);
                _delegate.cancel();
            }
        }

        @Override
        public void run() {
            if (_stopped) {
                return;
            }
            boolean forward = !_action.reverseDirection;
            // The slideshow wraps around exactly when it is not told to stop at the end. The fade
            // length comes from the action, not from the overlay.
            boolean moved = _view.stepState(forward, !_action.stopAtEnd, _action.stateTransitionDurationInMs);
            // The task ends when the step found nothing to move to, or when the step has just
            // landed on the last state in its direction. For example, with three states, stopAtEnd
            // and going forward from index 1, the step lands on index 2, so it finishes right away
            // instead of waiting one more period.
            if (!moved || (_action.stopAtEnd && _view.isAtEnd(forward))) {
                _stopped = true;
                _view.onSlideshowFinished(this);
                _delegate.done();
            } else {
                // Each step after the first waits the delay plus the fade time. For example,
                // delayInMs 2000 and stateTransitionDurationInMs 500 give one step every 2500 ms.
                _threadUtils.postOnUiThread(this, _action.delayInMs + _action.stateTransitionDurationInMs, true);
            }
        }
    }

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final OverlayBindingActionService _bindingService;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    /**
     * This is built in the constructor as an anonymous subclass that passes every lifecycle call
     * on to the state views.
     */
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /** The state views in the order of overlay.states. */
    private final List<StateView> _stateViews = new ArrayList<>();
    /** Lock shared with the animators, so an animation ends in step with the current state. */
    private final Object _stateLock = new Object();
    /** Blocker token that hides the overlay until an action arrives. */
    private final Object _hiddenUntilTriggeredToken = new Object();

    /**
     * This is null only when the overlay has no states. showState never assigns null, and with at
     * least one state, defaultStateView always returns one.
     */
    private StateView _currentState = null;
    /**
     * This holds the running crossfade, if there is one. It is cleared on cancel, or by the
     * completion handler when it is still the same animator.
     */
    private SlideshowAnimator _animator = null;
    /**
     * This holds the slideshow task driving this view. It is cleared when the task stops or when
     * onSlideshowFinished reports this task.
     */
    private PlaySlideshowTask _slideshowTask = null;
    /**
     * This adds up the scroll consumed along the swipe axis since the last onDown, and is read and
     * reset in onUp.
     */
    private float _swipeDistance = 0;

    /** Forwards a state's readiness when that state is the current one. */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            if (content == _currentState) {
                updateReadyState();
            }
        }
    };

    /**
     * The steps must run in this order. The signals and the lifecycle delegate must exist before
     * showState, because showState publishes and updates readiness through them. Every state view
     * must also be added before the stored or default state is looked up.
     */
    MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context,
                          Orientation orientation, OverlayFactory overlayFactory,
                          ActivityLifecycleService activityLifecycleService,
                          PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory,
                          ThreadUtils threadUtils, OverlayBindingActionService bindingService) {
        super(context);

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _bindingService = bindingService;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        // The tracker is created before the state views, because each one is handed this same
        // tracker.
        _tracker = new OverlayTracker(overlay, article, OverlayType.SLIDESHOW);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, false, 0, null,
                activityLifecycleService, signalFactory) {

            @Override
            public void onInView() {
                // This is read before super.onInView() changes the state, so only a real entry
                // into view fires ENTERVIEW, and a repeated onInView does not.
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onInView();
                }
                listenToStates();
                _tracker.trackView();
                // An enterView binding (a slideshow's autoStart) runs as the overlay comes into view.
                if (entering) {
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onNear(distance, location);
                }
                listenToStates();
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onFar(distance, location);
                }
                listenToStates();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onOutside();
                }
                listenToStates();
            }

            @Override
            public void onExitFar() {
                // The slideshow is stopped and the state stored before the overlay and its states
                // exit, so the data store keeps the last state shown.
                stopSlideshow();
                storeState();
                super.onExitFar();
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (StateView state : _stateViews) {
                    state.getLifecycleDelegate().onUnfocus();
                }
                // Leaving the article brings the overlay back to how it started.
                stopSlideshow();
                // This switches without a fade. It changes nothing when the default state is
                // already current.
                showState(defaultStateView(), 0);
                if (_overlay.hiddenUntilTriggered) {
                    addVisibilityBlocker(_hiddenUntilTriggeredToken);
                }
            }
        };

        // One state view per state, all blocked at first.
        for (MultiStateOverlay.State state : overlay.states.values()) {
            // States are created in the iteration order of overlay.states. That order gives the
            // stepping and swipe order and the slideshow direction.
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            // Each state view carries this view as a blocker token. showState takes the token off
            // the current state and puts it back on the one it leaves.
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            _stateViews.add(stateView);
            addView(stateView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        StateView initial = null;
        // A state saved earlier is restored when the data store holds a String that names an
        // existing state. Anything else, including an unknown name, falls back to the default
        // state.
        Object stored = dataStore.retrieveDataForOverlay(overlay);
        if (stored instanceof String) {
            initial = findState((String) stored);
        }
        if (initial == null) {
            initial = defaultStateView();
        }
        // _currentState is still null here, so there is no fade. The initial state is unblocked at
        // once, and its name is stored and published.
        showState(initial, 0);

        if (overlay.hiddenUntilTriggered) {
            _lifecycleDelegate.addVisibilityBlocker(_hiddenUntilTriggeredToken);
        }

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each gesture starts counting from zero.
                _swipeDistance = 0;
                return false;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                OnGestureListener.ScrollDescriptor descriptor = null;
                // The swipe axis is taken whole, so the page does not move under a swipe.
                switch (_overlay.swipeBehavior) {
                    case HORIZONTAL:
                    case HORIZONTAL_REVERSE:
                        descriptor = new OnGestureListener.ScrollDescriptor();
                        descriptor.consumed = new OnGestureListener.Vector2D(delta.x, 0);
                        descriptor.delta = new OnGestureListener.Vector2D(delta.x, 0);
                        break;
                    case VERTICAL:
                    case VERTICAL_REVERSE:
                        descriptor = new OnGestureListener.ScrollDescriptor();
                        descriptor.consumed = new OnGestureListener.Vector2D(0, delta.y);
                        descriptor.delta = new OnGestureListener.Vector2D(0, delta.y);
                        break;
                    default:
                        break;
                }
                // Null means the overlay does not take the scroll when swipeBehavior is NONE.
                // doScroll then returns null too.
                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D children,
                                                       OnGestureListener.ScrollDescriptor descriptor) {
                if (descriptor == null) {
                    return null;
                }
                // Deltas are scroll distances: positive when the finger moves left or up.
                _swipeDistance += descriptor.consumed.x + descriptor.consumed.y;
                // This hands back a copy of what was consumed, which is only the swipe-axis part
                // of the delta.
                return new OnGestureListener.Vector2D(descriptor.consumed);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling along the swipe axis is the swipe's too, so it does not turn the page.
                switch (_overlay.swipeBehavior) {
                    case HORIZONTAL:
                    case HORIZONTAL_REVERSE:
                        return Math.abs(velocityX) > Math.abs(velocityY);
                    case VERTICAL:
                    case VERTICAL_REVERSE:
                        return Math.abs(velocityY) > Math.abs(velocityX);
                    default:
                        return false;
                }
            }

            @Override
            public boolean onUp(MotionEvent e) {
                boolean horizontal = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                        || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
                // A swipe over a quarter of the overlay steps one state.
                float threshold = (horizontal ? getWidth() : getHeight()) / 4f;
                // A swipe needs a real swipe behaviour, a laid-out size and a travel past a
                // quarter of the size. For example, in an 800-pixel-wide horizontal overlay, the
                // threshold is 200, so a drag of 250 steps and a drag of 150 does not.
                if (_overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE && threshold > 0
                        && Math.abs(_swipeDistance) > threshold) {
                    // A positive sum, meaning the finger moved left or up, goes to the next state.
                    // The REVERSE behaviours flip this.
                    boolean forward = _swipeDistance > 0;
                    if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                            || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE) {
                        forward = !forward;
                    }
                    DpsLog.d(DpsLogCategory.MSO, "Swipe on %s, forward=%b", _overlay.id, forward);
                    stopSlideshow();
                    // A swipe wraps only when circularViewEnabled is set, and it fades over the
                    // overlay's own transition time.
                    stepState(forward, _overlay.circularViewEnabled, _overlay.stateTransitionDuration);
                }
                // The sum is cleared whether or not a step happened, so the next gesture starts
                // fresh.
                _swipeDistance = 0;
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
                return false;
            }
        };
    }

    /**
     * This matches on StateView.getName(), the same value that is stored and published. It returns
     * null when no state has that name.
     */
    private StateView findState(String id) {
        for (StateView state : _stateViews) {
            if (state.getName().equals(id)) {
                return state;
            }
        }
        return null;
    }

    /**
     * The configured default state is used when it is present and exists. Otherwise the first
     * state is used, and null is returned only when there are no states.
     */
    private StateView defaultStateView() {
        StateView state = null;
        if (_overlay.defaultState != null) {
            state = findState(_overlay.defaultState.id);
        }
        if (state == null && !_stateViews.isEmpty()) {
            state = _stateViews.get(0);
        }
        return state;
    }

    /**
     * The state views drop their ready handlers when they exit far, so they are added again on
     * every proximity event.
     */
    private void listenToStates() {
        for (StateView state : _stateViews) {
            state.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        }
        // Readiness is recomputed at once, because the current state may have changed while no
        // handler was attached.
        updateReadyState();
    }

    private void updateReadyState() {
        // An overlay with no states counts as fully ready. Otherwise readiness follows the current
        // state only, not the hidden ones.
        _lifecycleDelegate.setReadyState(_currentState == null
                ? IContentLifecycle.ReadyState.FULL
                : _currentState.getLifecycleDelegate().getReadyState());
    }

    /**
     * Makes the given state the current one, crossfading over fadeMs when it is above 0.
     */
    void showState(StateView target, int fadeMs) {
        // The lock is held for the whole switch, so a crossfade that is ending sees _currentState
        // and the animator field together.
        synchronized (_stateLock) {
            // A null target, such as an unknown state name, or the state already current, returns
            // before anything is stored or published.
            if (target == null || target == _currentState) {
                return;
            }

            // A fade still running is ended first; its views get their full alpha back.
            if (_animator != null) {
                _animator.cancel();
                _animator = null;
            }
            // This runs on every state view, including the one leaving and the one coming in, each
            // time the state changes.
            for (StateView state : _stateViews) {
                state.resetToInitialState();
            }

            StateView previous = _currentState;
            _currentState = target;
            DpsLog.d(DpsLogCategory.MSO, "Overlay %s changes state %s -> %s", _overlay.id,
                    previous == null ? null : previous.getName(), target.getName());

            // Fading needs both a positive duration and a previous state, so the first state ever
            // shown always appears without a fade.
            if (fadeMs > 0 && previous != null) {
                final SlideshowAnimator animator = new SlideshowAnimator(this, target, previous, fadeMs, _signalFactory, _stateLock);
                animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                    @Override
                    public void onDispatch(StateView fadedIn) {
                        // The field is cleared only if it still holds this animator, so a late
                        // completion from a cancelled fade does not drop a newer one.
                        if (_animator == animator) {
                            _animator = null;
                        }
                    }
                });
                _animator = animator;
                animator.start();
            } else {
                // Without a fade, the blockers swap at once. The target loses this view's token,
                // and the previous state gets it back.
                target.getLifecycleDelegate().removeVisibilityBlocker(this);
                if (previous != null) {
                    previous.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }

        // These run after the lock is released. They store the new name in the data store,
        // recompute readiness from the new state and dispatch the "state" property change.
        storeState();
        updateReadyState();
        publishState();
    }

    /**
     * Steps to the neighbouring state.
     *
     * @param forward direction in the order of the states
     * @param wrap whether to go round from one end to the other
     * @return false when there was no state to step to
     */
    boolean stepState(boolean forward, boolean wrap, int fadeMs) {
        // This returns false, rather than failing, when the overlay has no states.
        int count = _stateViews.size();
        if (count == 0) {
            return false;
        }
        // If _currentState is not in the list, indexOf gives -1. A forward step then lands on the
        // first state.
        int index = _stateViews.indexOf(_currentState) + (forward ? 1 : -1);
        if (index < 0 || index >= count) {
            if (!wrap) {
                return false;
            }
            // This wraps the index into range. With three states, stepping forward from index 2
            // gives 3, and (3 + 3) % 3 = 0. Stepping back from 0 gives -1, and (-1 + 3) % 3 = 2.
            index = (index + count) % count;
        }
        StateView next = _stateViews.get(index);
        // With a single state, wrapping leads back to the current one. This counts as no move, so
        // a slideshow on one state finishes at its first step.
        if (next == _currentState) {
            return false;
        }
        showState(next, fadeMs);
        return true;
    }

    /**
     * This checks the end in the given direction: the last index going forward, index 0 going
     * backward.
     */
    boolean isAtEnd(boolean forward) {
        int index = _stateViews.indexOf(_currentState);
        return forward ? index == _stateViews.size() - 1 : index == 0;
    }

    /**
     * Only the task still recorded here is forgotten, so a task that finishes after a newer one
     * has started does not clear the newer one.
     */
    void onSlideshowFinished(PlaySlideshowTask task) {
        if (_slideshowTask == task) {
            _slideshowTask = null;
        }
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            // The field is cleared before stop() runs, so the view never points at a stopped task
            // while that task cancels its delegate.
            PlaySlideshowTask task = _slideshowTask;
            _slideshowTask = null;
            task.stop();
        }
    }

    private void storeState() {
        if (_currentState != null) {
            // The state name is kept under this overlay, which is where the constructor reads it
            // back.
            _dataStore.storeDataForOverlay(_overlay, _currentState.getName());
        }
    }

    private void publishState() {
        PropertyChange change = new PropertyChange();
        change.name = STATE_PROPERTY;
        change.value = _currentState == null ? null : _currentState.getName();
        change.view = this;
        // Property listeners get the current state name, or null when there is no state.
        _propertyChangeSignal.dispatch(change);
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    ///
    /// IOverlayActionTarget
    ///

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate,
                              OnEventOverlayBinding.Type trigger) {
        // Actions arrive on the binding executor; state changes run on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runAction(action, delegate);
            }
        });
    }

    /**
     * This runs on the UI thread. Every branch finishes its delegate here, except a slideshow that
     * starts, which hands the delegate to its task.
     */
    private void runAction(OverlayAction action, ExecutionDelegate delegate) {
        DpsLog.d(DpsLogCategory.MSO, "Overlay %s executes %s", _overlay.id, action.getClass().getSimpleName());

        // Any action makes a hidden-until-triggered overlay visible, even one that is ignored or
        // names a missing state.
        if (_overlay.hiddenUntilTriggered) {
            _lifecycleDelegate.removeVisibilityBlocker(_hiddenUntilTriggeredToken);
        }

        if (action instanceof ChangeStateOverlayAction) {
            stopSlideshow();
            StateView target = findState(((ChangeStateOverlayAction) action).state);
            if (target == null) {
                DpsLog.w(DpsLogCategory.MSO, "Overlay %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
            }
            // When the state is missing, target is null and showState changes nothing, but the
            // action still counts as done.
            showState(target, _overlay.stateTransitionDuration);
            delegate.done();
        } else if (action instanceof NextStateOverlayAction) {
            stopSlideshow();
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            // A step wraps unless stopAtEnd is set. The action is done even when there was no
            // state to step to.
            stepState(next.isForwardDirection, !next.stopAtEnd, _overlay.stateTransitionDuration);
            delegate.done();
        } else if (action instanceof PlaySlideshowOverlayAction) {
            PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
            // The toggle stops a slideshow only when one is running. When none is running, a
            // toggling action starts one like any other.
            if (_slideshowTask != null && play.toggle) {
                // A toggling action stops the slideshow that is running.
                stopSlideshow();
                delegate.done();
            } else {
                stopSlideshow();
                // Any earlier slideshow has just been stopped, which cancels its delegate. The new
                // task owns this delegate and calls done() or cancel() on it later.
                _slideshowTask = _slideshowTaskFactory.createTask(this, play, delegate, _threadUtils);
                _slideshowTask.start();
            }
        } else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
            stopSlideshow();
            delegate.done();
        } else if (action instanceof ResetOverlayAction) {
            stopSlideshow();
            // A reset stops the slideshow and returns to the default state without a fade.
            showState(defaultStateView(), 0);
            delegate.done();
        } else {
            // Action types this overlay does not handle are logged and still reported as done, so
            // the binding chain carries on.
            DpsLog.w(DpsLogCategory.MSO, "Overlay %s ignores %s", _overlay.id, action.getClass().getSimpleName());
            delegate.done();
        }
    }

    ///
    /// IBindableOverlayView
    ///

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        for (StateView state : _stateViews) {
            state.registerChildrenForBinding(service);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView state : _stateViews) {
            state.unregisterChildrenForBinding(service);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding match, boolean trackChanges) {
        //Intentionally blank: no attribute of this overlay is set by a match
    }

    ///
    /// IOverlayView / IContent
    ///

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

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
        boolean applied = false;
        // Every state gets the layer type, with no early exit. The result is true if at least one
        // state applied it.
        for (StateView state : _stateViews) {
            if (state.setLayerType(layerType)) {
                applied = true;
            }
        }
        return applied;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The estimate is the sum over all states, hidden ones included, because every state view
        // stays attached.
        int memory = 0;
        for (StateView state : _stateViews) {
            memory += state.getMemoryEstimate(lifecycleState);
        }
        return memory;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    ///
    /// Gestures
    ///

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach this overlay through the central gesture listener.
        return false;
    }

    ///
    /// IScalableContent
    ///

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewportWhenScaled, boolean addViewLinear) {
        for (StateView state : _stateViews) {
            state.setScalingFactor(anchorScalingFactor, scalingFactor, viewportWhenScaled, addViewLinear);
        }
        // The scale of the states changes, so a new layout pass is requested. This makes onMeasure
        // and onLayout run again over the scaled states.
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean addViewLinear) {
        for (StateView state : _stateViews) {
            state.setViewportWhenScaled(viewport, addViewLinear);
        }
    }

    ///
    /// Layout: every state fills the overlay.
    ///

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay is as large as its largest state on each axis, then fitted to the parent's
        // spec by resolveSize.
        int width = 0;
        int height = 0;
        for (StateView state : _stateViews) {
            state.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, state.getMeasuredWidth());
            height = Math.max(height, state.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (StateView state : _stateViews) {
            // Every state is placed at the overlay's own origin, so all of them sit on top of each
            // other in the same spot.
            state.layout(0, 0, state.getMeasuredWidth(), state.getMeasuredHeight());
        }
    }
}
