/*
 * Wires overlay views together so that events or property changes on one overlay drive actions or
 * match results on another in the same article. Each view is registered under a key built from its
 * overlay id and article index. Each of its bindings is resolved against the views already
 * registered. A binding whose target is not registered yet is parked until that target registers,
 * and is then retried. Triggered event actions go through a shared task scheduler, which the
 * scheduler lock, activity lifecycle signals and folio changes use to cancel or block pending
 * work.
 */
package pl.welnelix.gdynia.android.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.BaseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.BindableOverlay;
import pl.welnelix.gdynia.android.foliomodel.IOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A service used to subscribe {@link IOverlayView} actions to an {@link pl.welnelix.gdynia.android.foliomodel.IOverlayBinding}
 */
@Singleton
public class OverlayBindingActionService {
    /**
     * Also serves as the lock that guards _isActivityInForeground, so the pause handler and
     * scheduleAction see a consistent flag while cancelling or scheduling.
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * Set by the explicit inject call in the constructor. The inject adapter's get() builds
     * through that constructor and then sets this field again from the same binding.
     */
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * Compared by reference in setCurrentFolio to decide whether registrations must be dropped.
     */
    private Folio _currentFolio;
    /**
     * Registered views, also used to find the target view when resolving a binding's target id.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays;
    /**
     * Views whose binding target is not registered yet, keyed by that missing target, not by the
     * waiting view.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups;
    /**
     * Both handler maps are keyed by the target overlay whose signal the handler listens on, not
     * by the overlay that owns the binding.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers;
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers;

    /**
     * Starts true and is flipped by the pause and resume handlers; while false, scheduleAction
     * drops triggered actions instead of deferring them.
     */
    private boolean _isActivityInForeground;

    /** Triggered when an activity is paused */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity event) {
            // Pause, destroy and resume events from any other activity are ignored.
            if (event instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    _isActivityInForeground = false;
                    // Cancels tasks already queued, and the flag set just before makes
                    // scheduleAction refuse new ones until the resume handler sets it back.
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /** Triggered when an activity is destroyed */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity event) {
            if (event instanceof FolioActivity) {
                // Destroying the folio activity drops every registration, handler and queued task.
                reset();
            }
        }
    };

    /** Triggered when an activity is resumed */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity event) {
            if (event instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    _isActivityInForeground = true;
                }
            }
        }
    };

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        // The package-private constructor below lets a prebuilt scheduler be passed in directly.
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    OverlayBindingActionService(OverlayActionTaskScheduler scheduler) {
        // Field injection is done manually so the lifecycle service is available below
        MainApplication.getApplication().getApplicationGraph().inject((this));

        _overlays = new HashMap<OverlayHashKey, IOverlayView>();
        _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
        _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
        _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
        _isActivityInForeground = true;
        _taskScheduler = scheduler;

        // Must come after the inject call above, otherwise _activityLifecycleService would still
        // be null here.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    /** Assigns the current folio */
    public void setCurrentFolio(Folio folio) {
        // Passing the same folio again keeps all registrations; any different reference, including
        // null, triggers a full reset.
        if (folio != _currentFolio) {
            _currentFolio = folio;
            reset();
        }
    }

    /** Registers an overlay view for binding to */
    public void registerOverlay(Article article, Overlay data, View view) {
        if (view instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, data);
            // A second registration for the same id in the same article is ignored and keeps the
            // first view.
            if (!_overlays.containsKey(key)) {
                IOverlayView overlayView = (IOverlayView)view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", data.id);
                _overlays.put(key, (IOverlayView)view);
                // A null sourceId makes hookupListeners process every binding of this view and
                // then release any views that were waiting on it.
                hookupListeners(article, overlayView, null);

                // Children are registered only after the parent is in _overlays, so child bindings
                // that target the parent resolve at once instead of waiting.
                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView)overlayView).registerChildrenForBinding(this);
                }
            }
            else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", data.id);
            }
        }
        else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /** Unregisters an overlay from binding and removes its listeners */
    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // Returns null when nothing was registered under the key; removeListeners and the
        // instanceof check below then do nothing.
        IOverlayView view = _overlays.remove(key);
        // Removes every handler on this view's own signals, including ones added for other
        // overlays' bindings that target it.
        removeListeners(view);
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);

        if (view != null && view instanceof IBindableOverlayView) {
            ((IBindableOverlayView)view).unregisterChildrenForBinding(this);
        }
    }

    /** Clears all registered views and removes them from binding */
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Cancelling first keeps queued tasks from acting on views that are being dropped.
        _taskScheduler.cancelAll();
        for (IOverlayView view : _overlays.values()) {
            removeListeners(view);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    /** Locates an overlay by id
     * @param article The current article.
     * @param overlayId The overlay id let's say "3"
     * @return The view if found.
     */
    synchronized public View getOverlayById(Article article, String overlayId) {
    	// The String constructor yields the same key as the Overlay constructor for the same id,
    	// e.g. id "3" in article index 2 becomes "3@2" either way.
    	OverlayHashKey key = new OverlayHashKey(article, overlayId);
		IOverlayView view = _overlays.get(key);
        return (view instanceof View) ? (View)view : null;
	}

    /** Cancels pending tasks for an overlay */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
        // The id is built exactly as in scheduleAction, so it matches tasks scheduled for the
        // overlay that owns the binding.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), type);
    }

    /** Schedules a task to run, first removing any other tasks with the same id already running */
    private void scheduleAction(BaseOverlayAction action, IOverlayView view, Article article, Overlay data, OnEventOverlayBinding.Type type) {
        synchronized (_taskScheduler) {
            // An event arriving while paused is lost; it is not replayed on resume.
            if (!_isActivityInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
            }
            else {
                String id = data.id;
                // A null task means nothing is scheduled for this action.
                Runnable task = OverlayActionTasks.createTaskForAction(action, view, id, type, this);

                if (task != null) {
                    // Keyed by the owning overlay and article, so a later trigger for the same
                    // owner cancels its earlier task before the new one is queued.
                    String scheduleId = makeId(article, id);
                    _taskScheduler.cancelTasksById(scheduleId);
                    _taskScheduler.schedule(task, scheduleId, type);
                }
            }
        }
    }

    /** Removes signal listeners for a destroyed view */
    private void removeListeners(IOverlayView view) {
        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)view;
            // removeAll clears every handler on these signals, not only those this service added.
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }

    /** Adds an event handler to the tracked dictionary */
    private void registerEventHandler(Article article, String overlayId, Signal.Handler<IBindableOverlayView.Event> handler) {
        // The list is created on first use; each registration appends, so repeated hookups keep
        // adding handlers.
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }
        handlers.add(handler);
    }

    /** Adds a property change handler to the tracked dictionary */
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(handler);
    }

    /** Registers an IOverlayView for pending binding */
    private void addPendingHookup(Article article, String overlayId, IOverlayView toHookup) {
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        // A set, so a view waiting on the same target more than once is stored once.
        Set<IOverlayView> hookups = _pendingHookups.get(key);
        if (hookups == null) {
            hookups = new HashSet<IOverlayView>();
            _pendingHookups.put(key, hookups);
        }

        hookups.add(toHookup);
    }

    /** Attempts to hook up listeners for the given overlay view, adding it to the pending list if the target is not available */
    private void hookupListeners(Article article, IOverlayView view, String sourceId) {
        Overlay overlay = view.getData();
        String overlayId = overlay.id;

        // Overlays that are not bindable contribute no bindings but still release the views
        // waiting on them below.
        if (overlay instanceof BindableOverlay) {
        	List<IOverlayBinding> bindings = ((BindableOverlay)overlay).bindings;
        	if (bindings != null) {
	            for (IOverlayBinding binding : ((BindableOverlay)overlay).bindings) {
	                processBinding(article, binding, view, sourceId);
	            }
        	}
        }
        
        // Removing the set before the retries lets a view that still cannot resolve re-park in a
        // fresh set instead of the one being iterated. Example: A targets B before B exists, so A
        // waits under B's key; registering B then retries A with sourceId B.
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        if (pendingHookups != null) {
            // Retry the process binding for all the views we have waiting
            for (IOverlayView pendingHookup : pendingHookups) {
                // Passing this overlay's id restricts the retry to bindings that target it, so the
                // waiting view's other bindings, already hooked up, are not added twice.
                hookupListeners(article, pendingHookup, overlayId);
            }
        }
    }

    /** Attempts to process the given binding, adding the overlay to the pending list if the target is not available */
    private void processBinding(Article article, IOverlayBinding binding, final IOverlayView hookupView, String hookupOverlayId) {
        if (binding instanceof MatchOverlayBinding) {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;

            // With a non-null hookupOverlayId, only bindings aimed at that just-registered overlay
            // are processed.
            if (hookupOverlayId == null || hookupOverlayId.equals(matchBinding.target)) {
                IOverlayView targetOverlayView = null;
                // A null target makes the owner watch its own property changes, so such a binding
                // never waits.
                if (matchBinding.target != null) {
                    OverlayHashKey key = new OverlayHashKey(article, matchBinding.target);
                    targetOverlayView = _overlays.get(key);
                }
                else {
                    targetOverlayView = hookupView;
                }

                if (targetOverlayView != null) {
                    // If either view is not bindable, the binding is skipped without waiting or
                    // logging.
                    if (targetOverlayView instanceof IBindableOverlayView && hookupView instanceof IBindableOverlayView) {
                        IBindableOverlayView targetBindableView = (IBindableOverlayView) targetOverlayView;
                        IBindableOverlayView matchingHookupView = (IBindableOverlayView) hookupView;

                        Signal.Handler<IBindableOverlayView.PropertyChange> changeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange event) {
                                // Changes to other attribute names are ignored; for the named one
                                // the owner receives true or false depending on whether the value
                                // equals valueToMatch.
                                if (matchBinding.attributeToMatch.equals(event.name)) {
                                    if (matchBinding.valueToMatch != null) {
                                        // CAUTION: Matching by value only right now
                                        matchingHookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(event.value));
                                    }
                                    else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };

                        // Tracked under the target's key, the same view whose signal receives the
                        // handler below.
                        registerChangeHandler(article, targetOverlayView.getData(), changeHandler);
                        targetBindableView.getPropertyChangeSignal().add(changeHandler);
                    }
                }
                else {
                    // Parked under the target id until hookupListeners runs for that target and
                    // retries this view.
                    addPendingHookup(article, matchBinding.target, hookupView);
                }
            }
        }
        else if (binding instanceof OnEventOverlayBinding) {
            final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;

            if (hookupOverlayId == null || hookupOverlayId.equals(eventBinding.target)) {
                IOverlayView targetOverlayView = null;
                if (eventBinding.target != null) {
                    OverlayHashKey key = new OverlayHashKey(article, eventBinding.target);
                    targetOverlayView = _overlays.get(key);
                }
                else {
                    targetOverlayView = hookupView;
                }

                if (targetOverlayView != null) {
                    // The handler goes on the target's event signal, while the action will run
                    // against hookupView, the binding's owner.
                    addEventHandler(article, targetOverlayView, hookupView, eventBinding);
                }
                else {
                    addPendingHookup(article, eventBinding.target, hookupView);
                }
            }
        }
    }

    /** Attempts to add an event handler for the given binding/overlay */
    private void addEventHandler(final Article article, IOverlayView targetView, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {
        if (targetView instanceof IBindableOverlayView) {
            IBindableOverlayView targetBindableView = (IBindableOverlayView)targetView;
            Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event event) {
                    Overlay overlayData = bindingOwner.getData();
                    // The handler receives every event from the target; only events of the
                    // binding's own type schedule the action.
                    if (eventBinding.type == event.type) {
                        scheduleAction(eventBinding.action, bindingOwner, article, overlayData, event.type);
                    }
                }
            };

            targetBindableView.getEventSignal().add(eventHandler);
            // Recorded under the target's key, matching where the handler was added above.
            registerEventHandler(article, targetView.getData().id, eventHandler);
        }
    }

    static String makeId(Article article, String overlayId) {
        // The article index keeps equal overlay ids from different articles apart, e.g. id "3" in
        // article index 2 gives "3@2".
        return overlayId + "@" + article.getIndex();
    }

    /** Hash key built from an overlay id and its containing article */
    static public class OverlayHashKey {
        /**
         * Hashing and equality both use only this string, so two keys are equal exactly when their
         * id and article index produce the same text.
         */
        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object another) {
            if (another instanceof OverlayHashKey) {
                return _key.equals(((OverlayHashKey)another)._key);
            }

            return false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }
}
