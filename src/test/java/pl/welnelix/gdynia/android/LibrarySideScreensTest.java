/*
 * Drives each library-side screen the way the system would start it: settings and the in-app
 * browser through Robolectric activity controllers, the SDK service through a service controller,
 * and the sdcard browser over real files on external storage. Every test reads its results from
 * the screen's own views and from what the shadows recorded, such as started intents, loaded URLs
 * and back or forward calls. The settings test also reads TrackerService and PreferencesService
 * from the application's object graph. That check passes only if the screen changes those same
 * instances.
 */
package pl.welnelix.gdynia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.adobe.dps.sdk.ViewerSdkService;

import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.library.settings.SettingsActivity;
import pl.welnelix.gdynia.android.placeholder.SdcardBrowserActivity;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.utils.PreferencesService;

/**
 * The library side's own screens and service, each started as the system starts it from the
 * manifest: the settings screen, the in-app browser, the SDK service and the sdcard browser.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySideScreensTest {

    /**
     * A JUnit rule field, so it runs around every test in this class.
     */
    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    @Test
    public void settingsScreenSwitchesAnalyticsAndTheMobileDataWarning() throws Exception {
        // setup() runs the activity through create, start and resume before the settings list is
        // inspected.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so the fragment has been attached
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        // The settings fragment is expected in the activity's content container, and its list is
        // the standard android.R.id.list.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Exactly two rows: the usage-tracking checkbox and the mobile-data warning.
        assertEquals("the usage checkbox shows (Analytics/ShowOptInDialog is true) beside the data warning",
                2, list.getAdapter().getCount());
        // The graph helper returns instances from the application's object graph, the ones the
        // settings screen is expected to write to.
        TrackerService tracker = graph(TrackerService.class);
        PreferencesService preferences = graph(PreferencesService.class);
        // Tracking starts switched off; the later clicks on the same row turn it on and then off
        // again.
        assertFalse(tracker.getTrackerEnabled());

        click(list, R.string.settings_uploadpost_title);
        assertTrue(tracker.getTrackerEnabled());
        // The second argument is the default that getBoolean returns if the key was never written.
        click(list, R.string.settings_data_warnings_title);
        assertTrue(preferences.getBoolean(R.string.pref_ignore_data_download_warnings, false));

        click(list, R.string.settings_uploadpost_title);
        assertFalse(tracker.getTrackerEnabled());
    }

    @Test
    public void inAppBrowserGoesBackAndForwardShowsProgressAndOpensOutside() throws Exception {
        // The "url" extra is the page the browser loads first, checked against the shadow's last
        // loaded URL below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class)
                .putExtra("url", "https://example.org/a");
        Activity activity = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) activity.findViewById(R.id.inapp_browser_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://example.org/a", shadow.getLastLoadedUrl());
        View bar = activity.getActionBar().getCustomView();
        ImageButton back = (ImageButton) bar.findViewById(R.id.inapp_browser_navigation_back);
        ImageButton forward = (ImageButton) bar.findViewById(R.id.inapp_browser_navigation_forward);
        ImageButton cancelRefresh = (ImageButton) bar.findViewById(R.id.inapp_browser_cancel_refresh);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.inapp_browser_progress_bar);
        // Nothing has been visited before the first page, so going back is not possible yet.
        assertFalse(back.isEnabled());

        // The shadow WebView keeps no history of its own, so the two entries are pushed by hand to
        // make going back possible.
        web.loadUrl("https://example.org/b");
        shadow.pushEntryToHistory("https://example.org/a");
        shadow.pushEntryToHistory("https://example.org/b");
        // A progress of 40 stands for a page still loading, which should make the progress bar
        // visible and refresh the button states.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(back.isEnabled());
        // While a page loads, the cancel/refresh button stops it, so the reload count stays at 0.
        cancelRefresh.performClick();
        assertEquals("while loading the button stops, it does not reload", 0, shadow.getReloadInvocations());

        // One step back leaves a page ahead, which should enable the forward button.
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadow.getGoForwardInvocations());

        // A progress of 100 marks the load as finished, so the bar should be gone.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("the reload art has the other buttons' inset",
                back.getDrawable().getIntrinsicHeight(), cancelRefresh.getDrawable().getIntrinsicHeight());

        // Makes an ACTION_VIEW intent for the current URL resolve to an activity in the package
        // manager.
        installBrowserFor(web.getUrl());
        bar.findViewById(R.id.inapp_browser_open_external).performClick();
        // getNextStartedActivity returns the intent the activity most recently asked the system to
        // start, or null if it started none.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(web.getUrl(), outside.getDataString());
    }

    @Test
    public void sdkServiceIsDeclaredAndBinds() {
        // resolveService only finds the service when the manifest declares it.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), ViewerSdkService.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0));
        // create() runs only onCreate, and onBind is then called directly as a binding client
        // would cause.
        ViewerSdkService service = Robolectric.buildService(ViewerSdkService.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        assertTrue(binder instanceof ViewerSdkService.SdkBinder);
        // Two binds return the identical object, so the service holds one binder for all clients.
        assertSame("every client gets the same binder", binder, service.onBind(bind));
    }

    @Test
    public void sdcardBrowserListsFolioFoldersAndOpensOne() throws Exception {
        // The folio folder holds a Folio.xml and "notes" does not, so only "issue1" should be
        // listed.
        File root = Environment.getExternalStorageDirectory();
        File folio = new File(root, "issue1");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(folio.mkdirs() || folio.isDirectory());
        assertTrue(new File(folio, "Folio.xml").createNewFile());
        assertTrue(new File(root, "notes").mkdirs());

        Activity activity = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.sdcard_browser_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("issue1", list.getAdapter().getItem(0));

        // The item view is null and the id 0; only the position matters for which folder opens.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
        // The folder reaches the reading screen as a file Uri under "folio_dir".
        assertEquals(Uri.fromFile(folio), open.getParcelableExtra("folio_dir"));
    }

    /**
     * Finds the row whose Preference title equals the given string resource and clicks it. It then
     * runs the main looper so the change has been applied before the caller asserts. contentEquals
     * is used because getTitle returns a CharSequence. If no row matches, the AssertionError names
     * the missing title.
     */
    private static void click(ListView list, int titleId) {
        String title = list.getContext().getString(titleId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && title.contentEquals(((android.preference.Preference) item).getTitle())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * Registers a resolve entry for exactly this ACTION_VIEW intent, so only this URL's view
     * intent finds a handler.
     */
    private static void installBrowserFor(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
    }

    /**
     * Looks up any type in the application's object graph; used so the tests see the services the
     * screens use.
     */
    private static <T> T graph(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }
}
