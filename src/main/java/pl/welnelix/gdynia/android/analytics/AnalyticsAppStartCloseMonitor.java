/*
 * Turns activity start and stop events into app-level analytics events. initWithHandler must be
 * called first, and until then both monitor methods do nothing. The class names of started
 * activities are kept in a list. The first start after init, or after a close, dispatches
 * APP_START, and dispatches APP_INSTALL while no install flag is stored in the AnalyticsPrefs
 * shared preferences. The stop that empties the list dispatches APP_CLOSE.
 */
package pl.welnelix.gdynia.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;

@Singleton
public class AnalyticsAppStartCloseMonitor
{

    private Signal.Handler<TrackEvent> _handler = null;
    private List<String> _startedActivities;
    private boolean _shouldDispatchStartupEvent;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor()
    {
    }

    /**
     * Only the first handler is kept. Later calls are ignored and do not reset the list or the
     * startup flag.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler)
    {
        if (_handler == null)
        {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    public void monitorActivityStarted(TrackEvent event)
    {
        if (_handler != null)
        {
            // Duplicate names are added, so an activity started twice needs two stops before the
            // list empties.
            _startedActivities.add(event.activityClassName);

            if (_shouldDispatchStartupEvent)
            {
                event.activity.getCacheDir();
                TrackEvent appStart = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
                _handler.onDispatch(appStart);
                if (isFreshInstall())
                {
                    TrackEvent appInstall = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(appInstall);
                    // Storing the flag after dispatch keeps APP_INSTALL from being sent again on
                    // later starts.
                    persistInstalledFlag();
                }
                _shouldDispatchStartupEvent = false;
            }
        }
    }

    public List<String> getStartedActivitiesList()
    {
        // Returns the live list, which is null before initWithHandler runs.
        return _startedActivities;
    }

    private boolean isFreshInstall()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        return !prefs.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appInstalled", true);
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent event)
    {
        if (_handler != null)
        {
            boolean activityRemoved = _startedActivities.remove(event.activityClassName);
            // APP_CLOSE needs the name to have been tracked, no configuration change such as a
            // rotation, and no other started activity. For example, with A and B started, stopping
            // B leaves A in the list and sends nothing.
            if (activityRemoved && !event.isChangingConfigurations && _startedActivities.size() == 0)
            {
                TrackEvent appClose = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
                _handler.onDispatch(appClose);
                // Re-arms startup dispatch, so the next start counts as a new app start.
                _shouldDispatchStartupEvent = true;
            }
        }
    }

}
