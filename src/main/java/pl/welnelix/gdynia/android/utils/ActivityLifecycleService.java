/*
 * Turns the application-wide activity lifecycle callbacks into signals that other code can
 * subscribe to. The constructor registers one listener with the application and creates eight
 * signals, one per event, and the listener forwards each callback to its signal. The created and
 * save-instance-state events carry a Bundle, so those two are wrapped in ActivityBundle. Only the
 * resumed, post-resumed, paused and destroyed signals have getters, which hand them out as Signal
 * while dispatch stays on the private SignalImpl fields.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

@Singleton
public class ActivityLifecycleService {
    /**
     * Its payload is ActivityBundle because onActivityCreated supplies both the activity and its
     * saved state, and that bundle is null when the activity starts fresh.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;

    /**
     * Dispatched in the same callback as the resumed signal, immediately after it, for subscribers
     * that must act only after the resumed dispatch call has returned.
     */
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;

    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;

    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(final MainApplication app, final SignalFactory signalFactory) {

        // The listener is an inner class, so it reads this instance's signal fields when each
        // callback fires, not at registration.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal(){
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The order of these two calls is what separates resumed from post-resumed; swapping
            // them would reverse the two phases.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Pairs an activity with the Bundle its callback supplied; the bundle may be null.
     */
    public static class ActivityBundle {
        public final Activity activity;

        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
