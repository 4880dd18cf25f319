/*
 * Application subclass that builds the Dagger object graph at startup and runs viewer upgrades. It
 * exposes the application, its context and the current activity through static accessors.
 */
package pl.welnelix.gdynia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.persistence.UpgradeHelper;
import pl.welnelix.gdynia.android.utils.Version;

public class MainApplication extends Application
{
    private static MainApplication _application;
    private static Context _context;
    private static Activity _currentActivity;
    private ObjectGraph _graph;

    public static final Version VIEWER_VERSION = new Version(32, 0, 0);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    
    @Override
    public void onCreate()
    {
        // The statics are set before init, so code that calls getAppContext or getApplication
        // during graph creation or upgrade sees them. super.onCreate runs only after init.
        _context = getApplicationContext();
        _application = this;
        init();
        super.onCreate();
    }

    protected void init()
    {
        _graph = ObjectGraph.create(getModules().toArray());
        // Static injection must follow graph creation. The upgrade runs after both, so
        // UpgradeHelper gets its dependencies from the finished graph.
        _graph.injectStatics();
        UpgradeHelper helper = getApplicationGraph().get(UpgradeHelper.class);
        helper.upgradeViewer();
    }

    protected List<Object> getModules()
    {
        // Subclasses may override this to add or replace modules. The returned list is fixed-size.
        return Arrays.asList(
            new ApplicationModule(this)
        );
    }

    public static Context getAppContext()
    {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }
    
    public static void setCurrentActivity(Activity activity) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
    	_currentActivity = activity;
    }
    
    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(final int resourceId)
    {
        return getAppContext().getResources().getString(resourceId);
    }

    public ObjectGraph getApplicationGraph()
    {
        return _graph;
    }
}
